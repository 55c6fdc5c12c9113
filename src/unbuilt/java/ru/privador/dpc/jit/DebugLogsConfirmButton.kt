/*
 * Renders a text button that closes the debug-logs confirmation by setting the open flag to false.
 * The caller owns that flag and passes it in.
 */
package ru.privador.dpc.jit

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DebugLogsConfirmButton(
    private val debugLogsConfirmOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The explicit Unit gives the lambda the () -> Unit type that TextButton's onClick
        // expects.
        val onClick = {
            dismissDebugLogsConfirm(debugLogsConfirmOpen)
            Unit
        }
        TextButton(
            onClick = onClick,
            content = ComposableSingletonsJitServiceActivityKt.lambda8,
        )
    }

    companion object {
        private fun dismissDebugLogsConfirm(debugLogsConfirmOpen: MutableState<Boolean>) {
            debugLogsConfirmOpen.value = false
        }
    }
}
