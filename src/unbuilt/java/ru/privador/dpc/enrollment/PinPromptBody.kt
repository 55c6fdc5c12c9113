/*
 * Draws the PIN prompt body as a column: a hint line, a masked numeric field bound to pinState, an
 * error line when errorText is non-null, and a countdown line while locked. The field's input
 * filter writes to pinState only for values that pass it, so the shared state holds at most 8
 * digits. The submit button of the same dialog reads that state. Input is disabled while
 * submitting or locked, and the field's error look follows whether errorText is null.
 */
package ru.privador.dpc.enrollment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import ru.privador.dpc.R

/** PIN dialog body: hint, PIN field, error text and lockout countdown. */
internal class PinPromptBody(
    private val errorText: String?,
    private val submitting: Boolean,
    private val locked: Boolean,
    private val lockoutRemainingSec: Int,
    private val pinState: MutableState<String>
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changedFlags: Int) {
        // The body recomposes unless the low two flag bits equal 2 and the composer may skip;
        // otherwise the whole group is skipped.
        if ((changedFlags and 3) != 2 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -1789345146,
                    changedFlags,
                    -1,
                    "ru.privador.dpc.enrollment.PinPromptDialog.<anonymous> (StatusScreen.kt:417)"
                )
            }
            val error = this.errorText
            val isSubmitting = this.submitting
            val isLocked = this.locked
            val remainingSec = this.lockoutRemainingSec
            val state = this.pinState
            val companion = Modifier
            // The Column layout node is built step by step. The measure policy stacks children
            // from the top and aligns them to the start edge. The node is created on the first
            // insert and reused on later passes, before its locals and modifier are applied.
            val policy: MeasurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val modifier = ComposedModifierKt.materializeModifier(composer, companion)
            val nodeCompanion = ComposeUiNode
            val constructor = nodeCompanion.Constructor
            if (composer.applier == null) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val nodeComposer = Updater.constructor_impl(composer)
            val setKeyHash = androidx.compose.animation.a_2.s(nodeCompanion, nodeComposer, policy, nodeComposer, currentCompositionLocalMap)
            // The block below runs only for a new node or when the stored key hash differs from
            // the current one.
            if (nodeComposer.inserting || nodeComposer.rememberedValue() != currentCompositeKeyHash) {
                androidx.compose.animation.a_2.u(currentCompositeKeyHash, nodeComposer, currentCompositeKeyHash, setKeyHash)
            }
            Updater.set_impl_2(nodeComposer, modifier, nodeCompanion.SetModifier)
            val instance = ColumnScopeInstance
            val hint = StringResources_androidKt.stringResource(R.string.status_pin_hint, composer, 0)
            val bodySmall = MaterialTheme.typography.bodySmall
            TextKt.Text__4IGK_g(hint, null, MaterialTheme.colorScheme.onSurfaceVariant,
                0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, bodySmall, composer, 0, 0, 65530)
            SpacerKt.Spacer(SizeKt.height_3ABfNKs(companion, Dp.constructor_impl(12)), composer, 6)
            // text starts as the field's current value and is reused further down for the lockout
            // message.
            var text = state.value
            val options = KeyboardOptions(0, null, KeyboardType.NumberPassword, 0, null, null, null, 123, null)
            val transformation = PasswordVisualTransformation()
            val isError = error != null
            // The field is editable only when neither flag is set; for example, submitting=false
            // with locked=true gives false.
            val fieldEnabled = !isSubmitting && !isLocked
            val fieldModifier = SizeKt.fillMaxWidth(companion)
            composer.startReplaceGroup(-1629430483)
            var remembered = composer.rememberedValue()
            // The filter is remembered with no change key. It keeps the MutableState it captured
            // on first composition, even if a later pass brings a different pinState.
            if (remembered == Composer.Empty) {
                remembered = { v: String ->
                    // Accept at most 8 characters, all of them digits
                    if (v.length <= 8 && v.all { Character.isDigit(it) }) {
                        // For example, "1234" is stored, while "123456789" (9 chars) or "12a4" is
                        // dropped and the field keeps its old value. An empty string passes, so
                        // clearing the field works. Character.isDigit also accepts non-ASCII
                        // decimal digits.
                        state.value = v
                    }
                }
                composer.updateRememberedValue(remembered)
            }
            val onValueChange = remembered as (String) -> Unit
            composer.endReplaceGroup()
            // The visual transformation masks the digits on screen only; pinState keeps the plain
            // text that the submit button later reads.
            OutlinedTextFieldKt.OutlinedTextField(text, onValueChange, fieldModifier, fieldEnabled, false, null,
                `ComposableSingletons$StatusScreenKt`.lambda_12, null, null, null, null, null,
                null, isError, transformation, options, null, true, 0, 0, null, null, null,
                composer, 1573296, 12779520, 0, 8200112)
            // Each optional line has its own replace group, so showing or hiding it does not shift
            // the slots of what follows.
            composer.startReplaceGroup(-1629412636)
            if (error != null) {
                androidx.compose.runtime.snapshots.b_2.u(4, companion, composer, 6)
                TextKt.Text__4IGK_g(error, null, MaterialTheme.colorScheme.error, 0L, null, null,
                    null, 0L, null, null, 0L, 0, false, 0, 0, null, MaterialTheme.typography.bodySmall, composer, 0, 0, 65530)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1629402182)
            if (isLocked) {
                androidx.compose.runtime.snapshots.b_2.u(4, companion, composer, 6)
                // remainingSec is passed as the single format argument of the lockout string and
                // is read on every recomposition, so the line tracks the countdown.
                text = StringResources_androidKt.stringResource(R.string.status_pin_lockout_remaining, arrayOf<Any>(remainingSec), composer, 0)
                TextKt.Text__4IGK_g(text, null, MaterialTheme.colorScheme.error, 0L, null, null, null,
                    0L, null, null, 0L, 0, false, 0, 0, null, MaterialTheme.typography.bodySmall, composer, 0, 0, 65530)
            }
            if (androidx.compose.animation.a_2.z(composer)) {
                ComposerKt.traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
