/*
 * Shows the lost-mode screen full screen, even over the lock screen, with a message and an
 * optional call button. LostModeManager.enter starts it with the message and phone as extras;
 * onCreate reads them once, registers a receiver for ACTION_EXIT and a Back handler that swallows
 * the press, then passes both strings to LostScreen. The activity leaves only when
 * LostModeManager.exit broadcasts ACTION_EXIT, which finishes it and removes its task; onDestroy
 * drops the receiver.
 */
package ru.privador.dpc.lostmode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.OnBackPressedCallback
import ru.privador.dpc.receivers.ReceiverRegistrar

/**
 * Полноэкранная Activity режима потери: сообщение и кнопка звонка владельцу.
 * Поверх всего (showWhenLocked/turnScreenOn). Back перехвачен; закрывается
 * по broadcast LostModeManager.ACTION_EXIT.
 */
class LostModeActivity : ComponentActivity() {

    /**
     * Finishes and removes the task on any broadcast it gets; the filter built in
     * registerExitReceiver limits that to ACTION_EXIT.
     */
    private val exitReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finishAndRemoveTask()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)

        // Missing extras become empty strings, so LostScreen falls back to its default text and
        // hides the call button.
        val message = intent.getStringExtra(LostModeManager.EXTRA_MESSAGE).orEmpty()
        val phone = intent.getStringExtra(LostModeManager.EXTRA_PHONE).orEmpty()

        registerExitReceiver()
        registerBackBlocker()

        setContent {
            LostScreen(
                message = message,
                phone = phone,
                onCall = { callOwner(phone) }
            )
        }
    }

    private fun registerExitReceiver() {
        val filter = IntentFilter(LostModeManager.ACTION_EXIT)
        ReceiverRegistrar.register(this, exitReceiver, filter)
    }

    // Блокируем системную кнопку Назад в режиме потери.
    private fun registerBackBlocker() {
        // The callback is enabled from the start and tied to this activity's lifecycle; its empty
        // handler consumes every Back press.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { /* игнор */ }
        })
    }

    private fun callOwner(number: String) {
        // A blank number does nothing. ACTION_DIAL opens the dialer with the number filled in but
        // does not place the call.
        if (number.isBlank()) return
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(dial)
    }

    override fun onDestroy() {
        // runCatching swallows the exception unregisterReceiver throws when the receiver is not
        // registered.
        runCatching { unregisterReceiver(exitReceiver) }
        super.onDestroy()
    }
}
