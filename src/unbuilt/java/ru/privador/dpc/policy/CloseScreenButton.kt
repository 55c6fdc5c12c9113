/*
 * Wraps a close callback in a composable object that draws a close icon button, usable in any
 * @Composable () -> Unit slot.
 */
package ru.privador.dpc.policy

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Кнопка закрытия экрана в верхней панели.
 */
internal class CloseScreenButton(
    private val onClose: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each tap calls onClose directly; the button keeps no state of its own.
        IconButton(
            onClick = onClose,
            content = { Icon(Icons.Filled.Close, contentDescription = null) },
        )
    }
}
