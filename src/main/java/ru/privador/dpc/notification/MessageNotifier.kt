package ru.privador.dpc.notification

import K.d_2
import N0.e_2
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import ru.privador.dpc.R
import ru.privador.dpc.enrollment.EnrollmentActivity

/**
 * Показывает Android-уведомление с текстом сообщения от администратора. Тап по
 * уведомлению открывает [ru.privador.dpc.enrollment.EnrollmentActivity].
 *
 * Канал `privador_messages` — IMPORTANCE_HIGH.
 */
class MessageNotifier(private val context: Context) {

    init {
        val mgr = context.getSystemService(NotificationManager::class.java)
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Сообщения от администратора",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Уведомления от MDM-администратора"
                enableLights(true)
                enableVibration(true)
            }
            mgr.createNotificationChannel(channel)
        }
    }

    fun show(text: String, title: String? = null) {
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, EnrollmentActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = d_2(context, CHANNEL_ID)
        // Заголовок и текст уведомления
        builder.e = d_2.b(title ?: context.getString(R.string.app_name))
        builder.f = d_2.b(text)
        // Развёрнутый текст
        val style = e_2(6)
        style.c = d_2.b(text)
        builder.d(style)
        builder.p.icon = android.R.drawable.ic_dialog_email
        builder.g = pendingIntent
        // Автоматически скрывать по тапу
        builder.c(16)
        // Высокий приоритет, категория «сообщение»
        builder.i = 1
        builder.l = "msg"

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Уникальный id, чтобы не перезаписывать предыдущее.
        val id = NOTIFICATION_ID + (System.currentTimeMillis() % 1000).toInt()
        nm.notify(id, builder.a())
    }

    companion object {
        private const val NOTIFICATION_ID = 5000
        const val CHANNEL_ID = "privador_messages"
    }
}
