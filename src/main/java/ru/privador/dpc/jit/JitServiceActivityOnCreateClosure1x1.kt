package ru.privador.dpc.jit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class JitServiceActivityOnCreateClosure1x1(
    private val activity: JitServiceActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val botReplyCallback = remember<suspend (JitServiceAction, String) -> Unit>(activity) {
            { action: JitServiceAction, ticket: String ->
                activity.runAction(action, ticket)
            }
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
}
