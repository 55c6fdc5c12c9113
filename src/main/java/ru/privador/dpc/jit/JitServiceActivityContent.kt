/*
 * Builds the Compose content for JitServiceActivity by wrapping the activity's action runner,
 * finish call and candidate package lookup as lambdas passed to JitServiceScreen.
 */
package ru.privador.dpc.jit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal fun JitServiceActivityContent(
    activity: JitServiceActivity,
): @Composable () -> Unit = {
        val runAction = remember(activity) {
            // The explicit type makes this a suspend lambda; each remember is keyed on activity,
            // so lambdas are rebuilt only for another activity instance.
            val run: suspend (JitServiceAction, String) -> JitActionOutcome? = { action: JitServiceAction, target: String ->
                activity.runAction(action, target)
            }
            run
        }
        val onExit = remember(activity) {
            { activity.finish() }
        }
        val getCandidatePackages = remember(activity) {
            { activity.restartHandler.listCandidatePackages() }
        }

        JitServiceScreen(
            runAction,
            onExit,
            getCandidatePackages,
        )
}
