/*
 * Shows a text button whose click runs the caller's onExit callback directly; the button keeps no
 * state of its own.
 */
package ru.privador.dpc.jit

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class ExitButton(
    private val onExit: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = onExit,
            content = ComposableSingletonsJitServiceActivityKt.lambda4,
        )
    }
}
