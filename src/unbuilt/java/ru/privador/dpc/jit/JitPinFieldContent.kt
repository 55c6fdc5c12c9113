/*
 * Renders a masked numeric PIN input whose text lives in state owned by the caller, with an error
 * message below it shown only while the error state is non-null. The caller reads pinInput and
 * sets or clears pinError. This composable only writes pinInput, and it recomposes when either
 * state changes.
 */
package ru.privador.dpc.jit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import ru.privador.dpc.R

/**
 * PIN field (number-masked input) with an assertive error line below it.
 */
@Composable
private fun PinField(
    pinFieldA11y: String,
    pinInput: MutableState<String>,
    pinError: MutableState<String?>,
) {
    Column {
        // Non-digits are dropped before the cap, so pasting "12a34-567890" stores "12345678". The
        // field always shows pinInput.value, so rejected characters never appear.
        OutlinedTextField(
            value = pinInput.value,
            // Filter digits-only and cap to 8 chars at write time.
            onValueChange = { pinInput.value = it.filter { c -> c.isDigit() }.take(8) },
            label = { Text(stringResource(id = R.string.jit_pin_label)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.semantics { contentDescription = pinFieldA11y },
        )
        // A null error removes the line entirely. The assertive live region makes accessibility
        // services announce a new message at once, interrupting other speech.
        pinError.value?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
            )
        }
    }
}
