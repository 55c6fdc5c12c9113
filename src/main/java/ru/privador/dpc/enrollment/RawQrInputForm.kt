/*
 * Returns content for an AnimatedVisibilityScope: a multi-line field for a pasted raw QR payload
 * and a full-width redeem button under it. The text is read and written through
 * enrollScreenHostRawQr and enrollScreenHostSetRawQr on rawQrState. A click hands onRedeem,
 * loadingState, scope, snackbarHostState, onEnrolledOk and the current text to
 * enrollScreenHostSubmit. The button's enabled flag is computed during composition from
 * loadingState and rawQrState, so a change to either recomposes this block and re-evaluates it.
 */
package ru.privador.dpc.enrollment

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Raw QR input form with the redeem button; the button stays disabled while loading or while the input is blank.
internal fun RawQrInputForm(
    rawQrState: MutableState<String>,
    onRedeem: (String, (String, Boolean) -> Unit) -> Unit,
    scope: CoroutineScope,
    onEnrolledOk: () -> Unit,
    loadingState: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
): @Composable AnimatedVisibilityScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = 12.dp
                )
        ) {
            // The field shows 4 to 8 lines and scrolls beyond that. singleLine = false keeps line
            // breaks in pasted payloads, and the keyboard is set to ASCII input.
            OutlinedTextField(
                value = enrollScreenHostRawQr(rawQrState),
                onValueChange = { value: String ->
                    enrollScreenHostSetRawQr(rawQrState, value)
                },
                modifier = Modifier.fillMaxWidth(),
                label = enrollRawQrLabel,
                singleLine = false,
                maxLines = 8,
                minLines = 4,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii
                ),
                shape = MaterialTheme.shapes.medium,
            )
            // Puts a fixed 12dp gap between the field and the button.
            Spacer(
                modifier = Modifier.height(
                    12.dp
                )
            )
            // This is read during composition, so when loadingState changes the block recomposes
            // and the button's enabled state follows.
            val loading = enrollScreenHostIsLoading(loadingState)
            // isBlank treats empty and whitespace-only text alike. For example, "   " disables the
            // button, "abc" with loading false enables it, and any text while loading keeps it
            // disabled.
            val redeemEnabled = !loading && !rawQrState.value.isBlank()
            // The payload is read when the click happens, not captured at composition, so the
            // submit gets the field's latest text. RedeemButtonContent receives loadingState to
            // draw the button body.
            Button(
                onClick = {
                    enrollScreenHostSubmit(
                        onRedeem,
                        loadingState,
                        scope,
                        snackbarHostState,
                        onEnrolledOk,
                        enrollScreenHostRawQr(rawQrState)
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(
                        48.dp
                    ),
                enabled = redeemEnabled,
                shape = MaterialTheme.shapes.medium,
                content = RedeemButtonContent(loadingState)
            )
        }
}
