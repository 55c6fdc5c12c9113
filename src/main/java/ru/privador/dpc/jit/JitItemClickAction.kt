package ru.privador.dpc.jit

/**
 * Reports the tapped candidate's package name to [onPicked].
 */
internal fun onItemClick(
    onPicked: (String) -> Unit,
    candidate: JitRestartAppHandler.CandidatePackage,
): Unit = onPicked(candidate.packageName)
