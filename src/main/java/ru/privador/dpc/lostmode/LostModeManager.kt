/*
 * Keeps lost-mode state in private SharedPreferences and starts or closes LostModeActivity. enter
 * stores the active flag, message and phone before launching the activity with the same values as
 * extras. exit wipes the preferences and then broadcasts ACTION_EXIT within this package. Before
 * any enter, or after exit, isActive is false and message and phone are empty.
 */
package ru.privador.dpc.lostmode

import android.content.Context
import android.content.Intent
import androidx.core.content.edit

/**
 * "Режим потери" — полноэкранная блокировка с сообщением и контактным номером.
 *
 *  - сохраняет message/phone в SharedPreferences;
 *  - поднимает полноэкранную Activity (см. LostModeActivity).
 */
class LostModeManager(private val context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val isActive: Boolean get() = prefs.getBoolean(KEY_ACTIVE, false)

    fun message(): String = prefs.getString(KEY_MESSAGE, "") ?: ""

    fun phone(): String = prefs.getString(KEY_PHONE, "") ?: ""

    fun enter(message: String, callbackPhone: String) {
        prefs.edit {
            putBoolean(KEY_ACTIVE, true)
            putString(KEY_MESSAGE, message)
            putString(KEY_PHONE, callbackPhone)
        }
        // NEW_TASK lets a non-activity context start the activity; CLEAR_TOP clears activities
        // above an instance that is already running.
        val intent = Intent(context, LostModeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_MESSAGE, message)
            .putExtra(EXTRA_PHONE, callbackPhone)
        context.startActivity(intent)
    }

    fun exit() {
        // clear removes every key in this file, so isActive reads false afterwards.
        prefs.edit { clear() }
        // Сигнал LostModeActivity закрыться.
        val close = Intent(ACTION_EXIT).setPackage(context.packageName)
        context.sendBroadcast(close)
    }

    companion object {
        private const val PREFS = "privador_lostmode"
        private const val KEY_ACTIVE = "active"
        private const val KEY_MESSAGE = "message"
        private const val KEY_PHONE = "phone"
        /**
         * Public so LostModeActivity can read the extras that enter puts on its intent.
         */
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_PHONE = "phone"
        const val ACTION_EXIT = "ru.privador.dpc.LOST_MODE_EXIT"
    }
}
