/*
 * Sends the entered PIN to the server and turns the returned status code into updates of the
 * Compose state holders the PIN dialog reads. A success unlocks and closes the dialog. A 401
 * counts consecutive failures, and the third one starts a 60-second lockout. A 429 starts the same
 * lockout at once. A 404 closes both the dialog and the screen. Any other code, including a thrown
 * request, shows a network error.
 */
package ru.privador.dpc.policy

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ru.privador.core.api.PrivadorApi
import ru.privador.dpc.R

/**
 * Проверяет введённый PIN на сервере и обновляет состояние диалога по коду ответа.
 * Любая ошибка запроса считается кодом -1 (сетевая ошибка).
 */
suspend fun submitPin(
    ctx: Context,
    onClose: () -> Unit,
    api: PrivadorApi,
    entered: String,
    pinSubmitting: MutableState<Boolean>,
    pinFailuresInRow: MutableIntState,
    unlocked: MutableState<Boolean>,
    pinDialogOpen: MutableState<Boolean>,
    lockoutUntilMs: MutableLongState,
    pinError: MutableState<String?>,
) {
    // A thrown call becomes -1, which no branch matches, so it ends in the network-error message.
    val code = runCatching { api.verifyAdminPin(entered) }
        .getOrElse { -1 }
    // This is cleared before branching, so every outcome ends the submitting state.
    pinSubmitting.value = false
    when (code) {
        200, 204 -> {
            pinFailuresInRow.intValue = 0
            unlocked.value = true
            pinDialogOpen.value = false
        }
        401 -> {
            pinFailuresInRow.intValue += 1
            // Example: with the counter at 2, a wrong PIN makes it 3. The lockout is then set to
            // now plus 60 000 ms and the counter goes back to 0, so the next wrong PIN after the
            // lockout counts as 1.
            if (pinFailuresInRow.intValue >= 3) {
                lockoutUntilMs.longValue = System.currentTimeMillis() + 60_000L
                pinFailuresInRow.intValue = 0
                pinError.value = ctx.getString(R.string.policy_fail_pin_locked)
            } else {
                pinError.value = ctx.getString(R.string.policy_fail_pin_wrong)
            }
        }
        429 -> {
            // The server's rate limit gives the same lockout and reset as a third local failure,
            // without counting this attempt.
            lockoutUntilMs.longValue = System.currentTimeMillis() + 60_000L
            pinFailuresInRow.intValue = 0
            pinError.value = ctx.getString(R.string.policy_fail_pin_locked)
        }
        404 -> {
            // Закрываем диалог и сам экран.
            pinDialogOpen.value = false
            // pinError is left unchanged here, and only the callback closes the screen.
            onClose()
        }
        else -> {
            pinError.value = ctx.getString(R.string.policy_fail_pin_network_error)
        }
    }
}
