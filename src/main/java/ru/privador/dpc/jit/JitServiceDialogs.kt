/*
 * Three Compose confirmation dialogs: one for restarting an app, one for rebooting the device, and
 * one for leaving kiosk mode. Each one wraps an AlertDialog. Its confirm button calls onConfirm,
 * while both its Cancel button and a dismiss request call onDismiss. None of them tracks whether
 * it is visible, so the caller decides when to show or remove it. Only the reboot dialog holds
 * state: a remembered seconds counter. A coroutine counts it down, and the counter controls the
 * button, the countdown text and the accessibility semantics.
 */
package ru.privador.dpc.jit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.privador.dpc.R

/**
 * Диалог подтверждения перезапуска приложения.
 *
 * Кнопка подтверждения окрашена в цвет ошибки темы.
 */
@Composable
fun JitRestartAppConfirmDialog(
    targetLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The app label is passed as the format argument of the body string resource, so the message
    // names the app being restarted.
    val bodyText = stringResource(
        R.string.jit_confirm_restart_app_body,
        targetLabel,
    )
    // A dismiss request, such as back or a tap outside, goes to the same onDismiss callback as the
    // Cancel button, so the caller sees both as a cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.jit_confirm_restart_app_title)) },
        text = {
            Column(
                modifier = Modifier.semantics { heading() },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(bodyText)
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                ),
            ) {
                Text(stringResource(R.string.jit_confirm_restart_app_proceed))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.jit_cancel))
            }
        },
    )
}

/**
 * Диалог подтверждения перезагрузки устройства.
 *
 * ## Защита от случайного подтверждения (5-секундный таймер)
 *
 * Кнопка подтверждения становится активной не сразу, а через 5 секунд после
 * появления диалога. Пока идёт отсчёт, под текстом показывается оставшееся
 * время; изменения объявляются через live region для средств доступности.
 */
@Composable
fun JitRebootConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // remember keeps the counter across recompositions. Each time the dialog enters composition,
    // the counter starts again at 5.
    var remainingSeconds by remember { mutableIntStateOf(5) }
    // The key is the constant Unit, so the loop starts once per entry into composition and stops
    // when the dialog leaves. Recomposition does not restart it. Each pass waits 1000 ms and then
    // decrements, going 5→4→3→2→1→0 over about 5 seconds, and then the loop ends.
    LaunchedEffect(Unit) {
        while (remainingSeconds > 0) {
            delay(1000L)
            remainingSeconds -= 1
        }
    }
    // This value is recomputed on every recomposition and becomes true only after the fifth
    // decrement brings the counter to 0.
    val confirmEnabled = remainingSeconds == 0
    // The current count fills the resource placeholder, for example 3 after two ticks.
    val countdownText = stringResource(
        R.string.jit_confirm_reboot_countdown,
        remainingSeconds,
    )
    val countdownA11y = stringResource(R.string.jit_a11y_countdown, remainingSeconds)
    val countdownReadyA11y = stringResource(R.string.jit_a11y_countdown_ready)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.jit_confirm_reboot_title)) },
        text = {
            Column(
                modifier = Modifier.semantics {
                    // A polite live region announces the changing countdown without interrupting
                    // speech that is already playing.
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = countdownA11y
                    // Once the counter reaches 0, the state description switches to the ready
                    // string. The content description still holds the countdown string, formatted
                    // with 0 at that point.
                    stateDescription = if (confirmEnabled) countdownReadyA11y else countdownA11y
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.jit_confirm_reboot_body),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The visible countdown line disappears at 0, leaving only the body text.
                if (remainingSeconds > 0) {
                    Text(
                        text = countdownText,
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                enabled = confirmEnabled,
            ) {
                // The button stays disabled until confirmEnabled is true, so onConfirm cannot fire
                // during the first 5 seconds.
                Text(stringResource(R.string.jit_confirm_reboot_proceed))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.jit_cancel))
            }
        },
    )
}

/**
 * Подтверждение выхода из режима киоска.
 */
@Composable
fun JitExitKioskConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This body string takes no format arguments, unlike the restart dialog's body.
    val bodyText = stringResource(R.string.jit_confirm_exit_kiosk_body)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.jit_confirm_exit_kiosk_title)) },
        text = {
            Column(
                modifier = Modifier.semantics { heading() },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(bodyText)
            }
        },
        confirmButton = {
            Button(onClick = onConfirm) {
                // This confirm button uses the default Button colours, while the restart dialog
                // sets the error container colour.
                Text(stringResource(R.string.jit_confirm_exit_kiosk_proceed))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.jit_cancel))
            }
        },
    )
}
