/*
 * Shows a two-part notice in a top-aligned column. First comes a fixed warning that device logs go
 * to IT support and may hold personal data. Below it is the caller's body text in smaller, muted
 * type. The column is a polite live region, so accessibility services announce changes without
 * interrupting.
 */
package ru.privador.dpc.jit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class LogsNoticeText(
    private val bodyText: String,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier =
                Modifier.semantics {
                    applyLiveRegionSemantics(this)
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The warning text is fixed, and only bodyText differs between instances.
            Text(
                text = "Логи устройства будут отправлены IT-поддержке. Они могут содержать персональные данные пользователя (имена, адреса, фрагменты сообщений). Событие фиксируется в журнале.",
            )
            // The 8 dp top padding separates the body from the warning above it. The theme's
            // onSurfaceVariant color and bodySmall style set the body apart visually.
            Text(
                text = bodyText,
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    companion object {
        private fun applyLiveRegionSemantics(semanticsReceiver: SemanticsPropertyReceiver) {
            semanticsReceiver.liveRegion = LiveRegionMode.Polite
        }
    }
}
