/*
 * Renders the hero item at the top of the status screen. It shows ProtectedHero with the service's
 * online flag and wires its shield tap to StatusScreenHost$onShieldTap. That handler receives the
 * shared tap-time list, the context, and the PIN dialog and PIN error states, so whatever it
 * changes lands in state shared with the rest of the screen.
 */
package ru.privador.dpc.enrollment

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Status screen hero item; taps on the shield are passed to onShieldTap. */
internal class StatusHeroItem(
    private val ctx: Context,
    private val serviceOnlineState: State<Boolean>,
    private val tapTimes: SnapshotStateList<Long>,
    private val pinDialogOpenState: MutableState<Boolean>,
    private val pinErrorState: MutableState<String?>
) : @Composable LazyItemScope.(Composer, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, composer: Composer, changedFlags: Int) {
        if ((changedFlags and 0x11) != 16 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    29934756,
                    changedFlags,
                    -1,
                    "ru.privador.dpc.enrollment.StatusScreenHost.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StatusScreen.kt:118)"
                )
            }
            // Reading serviceOnlineState.value during composition subscribes this item, so a
            // change in the online flag recomposes it.
            val online = this.serviceOnlineState.value
            composer.startReplaceGroup(-264197922)
            val changedInstance = composer.changedInstance(this.ctx)
            val list = this.tapTimes
            val context = this.ctx
            val state = this.pinDialogOpenState
            val errorState = this.pinErrorState
            var remembered = composer.rememberedValue()
            // Only a different Context instance rebuilds the tap lambda. The list and both states
            // are those captured at the last build and stay until the next one.
            if (changedInstance || remembered == Composer.Empty) {
                remembered = { `StatusScreenHost$onShieldTap`(list, context, state, errorState) }
                composer.updateRememberedValue(remembered)
            }
            val onShieldTap = remembered as () -> Unit
            composer.endReplaceGroup()
            ProtectedHero(online, onShieldTap, composer, 0)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
