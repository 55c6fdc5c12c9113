package ru.privador.dpc.sim

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.privador.dpc.PrivadorDpcApp

/**
 * Watches SIM state changes. On each, the subscriber id (IMSI), ICCID and operator are compared
 * with the last ones stored; when they differ they are reported with `api.reportSimChange` and
 * stored once the backend took them. The first reading only sets the stored baseline.
 */
class SimWatcher(context: Context) {

    private val ctx = context.applicationContext
    private val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private var started = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            check()
        }
    }

    fun start(context: Context) {
        if (started) return
        started = true
        ContextCompat.registerReceiver(
            context.applicationContext, receiver, IntentFilter(ACTION_SIM_STATE_CHANGED),
            // Sent by the phone process; any sender only triggers a re-read.
            ContextCompat.RECEIVER_EXPORTED,
        )
        check()
    }

    private fun check() {
        scope.launch {
            lock.withLock {
                val now = read()
                val last = prefs.getString(KEY_LAST, null)
                if (now.joinToString("\n") == last) return@withLock
                if (last != null) {
                    val status = runCatching {
                        (ctx as PrivadorDpcApp).api.reportSimChange(now[0], now[1], now[2])
                    }.onFailure { Log.w(TAG, "sim change report failed: ${it.message}") }.getOrNull()
                    if (status == null || status.value !in 200..299) return@withLock
                }
                prefs.edit().putString(KEY_LAST, now.joinToString("\n")).apply()
            }
        }
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun read(): List<String> {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return listOf(
            runCatching { tm.subscriberId }.getOrNull().orEmpty(),
            runCatching { tm.simSerialNumber }.getOrNull().orEmpty(),
            runCatching { tm.simOperator }.getOrNull().orEmpty(),
        )
    }

    companion object {
        private const val TAG = "SimWatcher"
        private const val PREFS = "privador_sim"
        private const val KEY_LAST = "last_sim"
        /** The platform's SIM state broadcast (TelephonyIntents.ACTION_SIM_STATE_CHANGED). */
        const val ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED"
    }
}
