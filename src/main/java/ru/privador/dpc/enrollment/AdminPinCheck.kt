package ru.privador.dpc.enrollment

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.privador.core.api.PrivadorApi
import ru.privador.dpc.R

/**
 * Submits the admin PIN to `verifyAdminPin` and folds the result into the
 * dialog state. Success unlocks technical UI; 404 closes the dialog without
 * an error; wrong-PIN (401) counts toward a 3-attempt lockout of 60s; any
 * other failure surfaces a network error.
 */
internal class AdminPinCheck(
  private val ctx: Context,
  private val api: PrivadorApi,
  private val entered: String,
  private val pinSubmitting: MutableState<Boolean>,
  private val pinFailuresInRow: MutableState<Int>,
  private val technicalUnlocked: MutableState<Boolean>,
  private val pinDialogOpen: MutableState<Boolean>,
  private val lockoutUntilMs: MutableState<Long>,
  private val pinError: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val status = runCatching { api.verifyAdminPin(entered) }.getOrElse { -1 }
    pinSubmitting.value = false
    when (status) {
      200, 204 -> {
        pinFailuresInRow.value = 0
        technicalUnlocked.value = true
        pinDialogOpen.value = false
      }
      // Wrong PIN. After 3 in a row, lock the form for 60s.
      401 -> {
        pinFailuresInRow.value += 1
        if (pinFailuresInRow.value >= 3) {
          lockoutUntilMs.value = System.currentTimeMillis() + 60_000L
          pinFailuresInRow.value = 0
          pinError.value = ctx.getString(R.string.status_pin_locked)
        } else {
          pinError.value = ctx.getString(R.string.status_pin_wrong)
        }
      }
      // Close the dialog without showing an error.
      404 -> {
        pinDialogOpen.value = false
        pinError.value = null
      }
      // 429 from server ⇒ same as our local lockout.
      429 -> {
        lockoutUntilMs.value = System.currentTimeMillis() + 60_000L
        pinFailuresInRow.value = 0
        pinError.value = ctx.getString(R.string.status_pin_locked)
      }
      else -> {
        pinError.value = ctx.getString(R.string.status_pin_network_error)
      }
    }
  }
}
