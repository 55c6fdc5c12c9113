package ru.privador.dpc.jit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal fun JitServiceActivityOnCreateClosure1x1(
    activity: JitServiceActivity,
): @Composable () -> Unit = {
        val botReplyCallback = remember(activity) {
            val run: suspend (JitServiceAction, String) -> JitActionOutcome? = { action: JitServiceAction, ticket: String ->
                activity.runAction(action, ticket)
            }
            run
        }
        val stopDiagAction = remember(activity) {
            { activity.finish() }
        }
        val getCandidatePackages = remember(activity) {
            { activity.restartHandler.listCandidatePackages() }
        }

        JitServiceScreen(
            botReplyCallback,
            stopDiagAction,
            getCandidatePackages,
        )
}
