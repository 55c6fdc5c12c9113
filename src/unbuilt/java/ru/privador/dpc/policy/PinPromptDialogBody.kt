/*
 * Lays out the body of a PIN dialog from state handed in by its caller: a hint, a masked numeric
 * field bound to pinDelegate, then optional error and lockout messages. The field writes only to
 * pinDelegate, so whoever owns that state sees each accepted edit.
 */
package ru.privador.dpc.policy

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.privador.dpc.R

/**
 * Тело диалога ввода PIN: подсказка, поле ввода, текст ошибки и сообщение о блокировке.
 */
internal class PinPromptDialogBody(
    private val submitting: Boolean,
    private val locked: Boolean,
    private val errorText: String?,
    private val lockoutSec: Int,
    private val pinDelegate: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            Text(
                text = stringResource(R.string.policy_fail_pin_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // The field is disabled while a submit is in progress or while locked, and
            // PasswordVisualTransformation masks the digits as they are typed.
            OutlinedTextField(
                value = pinDelegate.value,
                onValueChange = { v ->
                    // Принимаем только цифры, не длиннее 8 символов.
                    if (v.length <= 8 && v.all { it.isDigit() }) {
                        // Rejected edits leave the old value in place: typing a ninth digit after
                        // "12345678", or pasting "12a", changes nothing.
                        pinDelegate.value = v
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting && !locked,
                label = { Text("PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
            // The error and lockout messages are checked separately, so both can show at once,
            // each below its own 8 dp spacer.
            if (errorText != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = errorText,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (locked) {
                Spacer(Modifier.height(8.dp))
                // lockoutSec fills the string resource's format argument; it is shown only when
                // locked is true, so its value has no effect otherwise.
                Text(
                    text = stringResource(R.string.policy_fail_pin_lockout, lockoutSec),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
