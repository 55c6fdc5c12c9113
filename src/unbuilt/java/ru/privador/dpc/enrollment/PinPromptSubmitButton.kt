/*
 * Renders the PIN dialog's submit button, which reads the PIN from pinState at click time and
 * passes it to onSubmit. Whether the button is enabled is recomputed on each recomposition from
 * the PIN length and the submitting and locked flags. It therefore follows edits made by the field
 * that writes the same state.
 */
package ru.privador.dpc.enrollment

import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState

/** PIN dialog submit button, enabled for a PIN of 4 to 8 characters while not submitting or locked. */
internal class PinPromptSubmitButton(
    private val submitting: Boolean,
    private val locked: Boolean,
    private val onSubmit: (String) -> Unit,
    private val pinState: MutableState<String>
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changedFlags: Int) {
        if ((changedFlags and 3) != 2 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    1155721793,
                    changedFlags,
                    -1,
                    "ru.privador.dpc.enrollment.PinPromptDialog.<anonymous> (StatusScreen.kt:454)"
                )
            }
            val length = this.pinState.value.length
            // length < 9 means at most 8. For example, 3 or 9 characters disable the button and 4
            // to 8 enable it. Either flag being true disables it whatever the length.
            val enabled = 4 <= length && length < 9 && !this.submitting && !this.locked
            composer.startReplaceGroup(879885538)
            val changed = composer.changed(this.onSubmit)
            val submit = this.onSubmit
            val state = this.pinState
            var remembered = composer.rememberedValue()
            // Only a change of onSubmit, or an empty slot, rebuilds the lambda. Because the PIN is
            // read from state when clicked rather than captured here, typing alone needs no new
            // lambda.
            if (changed || remembered == Composer.Empty) {
                remembered = { submit(state.value) }
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            ButtonKt.TextButton(onClick, null, enabled, null, null, null, null, null, null,
                `ComposableSingletons$StatusScreenKt`.lambda_8, composer, 805306368, 506)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
