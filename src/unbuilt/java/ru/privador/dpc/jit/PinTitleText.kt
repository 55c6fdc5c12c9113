/*
 * Shows the PIN dialog's title and marks it as an accessibility heading, with pinDialogA11y as its
 * content description.
 */
package ru.privador.dpc.jit

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

internal class PinTitleText(
    private val pinDialogA11y: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "Введите сервисный PIN",
            modifier =
                Modifier.semantics {
                    applyPinDialogSemantics(pinDialogA11y, this)
                },
        )
    }

    companion object {
        private fun applyPinDialogSemantics(description: String, semanticsReceiver: SemanticsPropertyReceiver) {
            // heading() lets accessibility services navigate to this title as a heading. The
            // contentDescription gives them pinDialogA11y as its label.
            semanticsReceiver.heading()
            semanticsReceiver.contentDescription = description
        }
    }
}
