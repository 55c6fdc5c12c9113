/*
 * Starts the MQTT command service after normal or direct boot, but only when the app reports
 * enrollment.
 */
package ru.privador.dpc.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.privador.dpc.PrivadorDpcApp

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> {
                // If the application context is not PrivadorDpcApp, the service is not started.
                val app = context.applicationContext as? PrivadorDpcApp ?: return
                if (!app.tokenStore.isEnrolled) return
                MqttCommandService.start(context)
            }
        }
    }
}
