/*
 * Shows a modal progress dialog while a running operation is in flight, with a spinner, a title
 * and hint text taken from the Running state's string resources. A timer keyed to the current
 * Running value adds a generic hint after eight seconds. A new Running value resets that timer.
 */
package ru.privador.dpc.jit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.privador.dpc.R

@Composable
fun JitProgressDialog(running: JitOperationState.Running) {
    // Keyed on running, so when a different Running value arrives the flag starts again at false
    // and the extra hint is hidden until its own timer fires.
    var showHint by remember(running) { mutableStateOf(false) }
    // Seconds to wait before showing the extra "still working" hint.
    val hintSec = 8

    // Keyed on the same value as the flag, so a new Running value cancels the old delay and starts
    // a fresh one. If the dialog leaves composition first, the coroutine is cancelled and the hint
    // never appears. The delay is 8 × 1000L = 8000 ms.
    LaunchedEffect(running) {
        delay(hintSec * 1000L)
        showHint = true
    }

    // The strings are resolved here because stringResource is composable and can't be called
    // inside the semantics lambda below, which captures a11y instead.
    val title = stringResource(running.titleRes)
    val hint = stringResource(running.hintRes)
    val a11y = stringResource(R.string.jit_a11y_progress)

    // Back presses and outside taps do nothing, so the dialog only goes away when the caller stops
    // composing it.
    AlertDialog(
        onDismissRequest = { /* Non-dismissable while operation is in flight. */ },
        title = {
            Text(
                text = title,
                modifier = Modifier.semantics { heading() },
            )
        },
        text = {
            Column(
                modifier =
                    Modifier
                        .padding(top = 4.dp)
                        .semantics {
                            // A polite live region lets accessibility services announce changes,
                            // such as the late hint appearing, without interrupting current
                            // speech.
                            liveRegion = LiveRegionMode.Polite
                            contentDescription = a11y
                        },
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp))
                    Text(
                        text = hint,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Only true once the timer effect above has finished.
                if (showHint) {
                    Text(
                        text = stringResource(R.string.jit_progress_generic_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = {
            // No buttons — the dialog is informational.
        },
    )
}
