/*
 * Builds the actions section of the status screen as a lazy-list item: a SectionCard with a
 * string-resource title and a shield icon. Its body is a single ActionRow for help. Tapping that
 * row sets helpOpenState to true, and any dialog bound to that shared state reacts to it. Nothing
 * in this item sets it back to false.
 */
package ru.privador.dpc.enrollment

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutlineKt
import androidx.compose.material.icons.filled.ShieldKt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.res.StringResources_androidKt
import ru.privador.dpc.R

/** Actions section of the status screen with a row that opens the help dialog. */
internal class StatusActionsItem(
    private val helpOpenState: MutableState<Boolean>
) : @Composable LazyItemScope.(Composer, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, composer: Composer, changedFlags: Int) {
        // With a receiver the mask 0x11 is used. For example, flags 16 with skipping true skip the
        // item, while flags with bit 0 set, such as 0x11, always recompose it.
        if ((changedFlags and 0x11) != 16 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -136814821,
                    changedFlags,
                    -1,
                    "ru.privador.dpc.enrollment.StatusScreenHost.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StatusScreen.kt:120)"
                )
            }
            val text = StringResources_androidKt.stringResource(R.string.status_section_actions, composer, 0)
            val shield = ShieldKt.getShield(Icons.Default)
            // rememberComposableLambda keeps one lambda object under this key across
            // recompositions and hands it to SectionCard as its body slot. The lambda runs with
            // the card's own composer and flags, which are checked the same way as the outer ones.
            val bodyRow = ComposableLambdaKt.rememberComposableLambda(2087228467, true,
                { columnScope: ColumnScope, cardComposer: Composer, cardFlags: Int ->
                    if ((cardFlags and 0x11) != 16 || !cardComposer.skipping) {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(
                                2087228467,
                                cardFlags,
                                -1,
                                "ru.privador.dpc.enrollment.StatusScreenHost.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (StatusScreen.kt:124)"
                            )
                        }
                        val helpOutline = HelpOutlineKt.getHelpOutline(Icons.Default)
                        val label = StringResources_androidKt.stringResource(R.string.status_action_help, cardComposer, 0)
                        cardComposer.startReplaceGroup(1554623683)
                        // this refers to the enclosing StatusActionsItem, since the card lambda
                        // takes its scope as a parameter, not a receiver. The state is captured
                        // only when the click lambda is first built, because it has no change key.
                        val state = this.helpOpenState
                        var remembered = cardComposer.rememberedValue()
                        if (remembered == Composer.Empty) {
                            // Clicking only ever sets the state to true; returning it to false is
                            // left to other holders of the same state.
                            remembered = { state.value = true }
                            cardComposer.updateRememberedValue(remembered)
                        }
                        val onHelpClick = remembered as () -> Unit
                        cardComposer.endReplaceGroup()
                        ActionRow(helpOutline, label, onHelpClick, false, cardComposer, 384, 8)
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd()
                        }
                    } else {
                        cardComposer.skipToGroupEnd()
                    }
                }, composer, 54)
            SectionCard(text, shield, bodyRow, composer, 384)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
