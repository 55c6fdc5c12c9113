/*
 * Renders the confirm button of a help dialog as a composable function object. When phone has
 * non-blank text, the button calls onCallClick with that number. When phone is blank or empty, the
 * button calls onClose instead. Each branch sits in its own replaceable group, so switching
 * between them discards the other branch's slots.
 */
package ru.privador.dpc.enrollment

import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt

/** Help dialog button: calls the phone number when one is set, otherwise closes the dialog. */
internal class HelpDialogConfirmButton(
    private val phone: String,
    private val onCallClick: (String) -> Unit,
    private val onClose: () -> Unit
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changedFlags: Int) {
        // The body recomposes unless the low two flag bits equal 2 and the composer says it may
        // skip. For example, flags 6 (low bits 2) with skipping true go to skipToGroupEnd, while
        // flags 0 or 1 always run the body.
        if ((changedFlags and 3) != 2 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    91917934,
                    changedFlags,
                    -1,
                    "ru.privador.dpc.enrollment.HelpDialog.<anonymous> (StatusScreen.kt:500)"
                )
            }
            if (!this.phone.isBlank()) {
                composer.startReplaceGroup(2070695271)
                composer.startReplaceGroup(1590818381)
                // Both changed() calls run on every pass because of the non-short-circuit or, so
                // each stored value keeps its slot. The click lambda is rebuilt only when one of
                // them differs or nothing is remembered yet.
                val invalid = composer.changed(this.onCallClick) or composer.changed(this.phone)
                val callClick = this.onCallClick
                val number = this.phone
                var remembered = composer.rememberedValue()
                if (invalid || remembered == Composer.Empty) {
                    remembered = { callClick(number) }
                    composer.updateRememberedValue(remembered)
                }
                val onClick = remembered as () -> Unit
                composer.endReplaceGroup()
                ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null,
                    `ComposableSingletons$StatusScreenKt`.lambda_14, composer, 805306368, 510)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(2070861183)
                // The blank-phone branch hands onClose straight to the button, so it needs no
                // remembered wrapper.
                ButtonKt.TextButton(this.onClose, null, false, null, null, null, null, null, null,
                    `ComposableSingletons$StatusScreenKt`.lambda_15, composer, 805306368, 510)
                composer.endReplaceGroup()
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
