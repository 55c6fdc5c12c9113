/*
 * Renders the service-PIN submit button and checks the PIN with the server. A click marks the
 * check busy and clears any old error. A coroutine on the given scope then calls verifyAdminPin.
 * It turns the status code into either pinEntered or an error message, in state shared with the
 * caller.
 */
package ru.privador.dpc.jit

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.launch
import ru.privador.dpc.PrivadorDpcApp

internal class PinSubmitButton(
    private val scope: LifecycleCoroutineScope?,
    private val app: PrivadorDpcApp,
    private val pinBusy: MutableState<Boolean>,
    private val pinInput: MutableState<String>,
    private val pinError: MutableState<String?>,
    private val pinEntered: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The button is enabled only when no check is running and at least four characters are
        // typed. For example, "123" leaves it disabled.
        val enabled = !pinBusy.value && pinInput.value.length >= 4
        val onClick = {
            pinBusy.value = true
            pinError.value = null
            if (scope != null) {
                scope.launch {
                    val api = app.api
                    // -1 stands for a request that failed without a status code
                    val code =
                        runCatching {
                            // Any exception thrown while verifying becomes -1, which shows the
                            // no-connection message.
                            api.verifyAdminPin(pinInput.value).toInt()
                        }.getOrDefault(-1)
                    // pinBusy is cleared before the result is applied, so every outcome re-enables
                    // the button.
                    pinBusy.value = false
                    when (code) {
                        204 -> pinEntered.value = true
                        401 -> pinError.value = "Неверный PIN"
                        429 -> pinError.value = "Слишком много попыток, подождите"
                        -1 -> pinError.value = "Нет связи"
                        else -> pinError.value = "Ошибка $code"
                    }
                }
            }
        }
        Button(
            onClick = onClick,
            enabled = enabled,
            content = ComposableSingletonsJitServiceActivityKt.lambda3,
        )
    }
}
