/*
 * Posts administrator messages as notifications on a single high-importance channel, and tapping
 * one opens the enrollment screen. The constructor makes sure the channel exists, so show() can
 * build against CHANNEL_ID straight away. Each call to show() posts its own notification, with an
 * id derived from the clock.
 */
package ru.privador.dpc.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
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
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when it is absent, so a channel that already exists is left
        // as it is each time the class is constructed.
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
        // Every call uses request code 0 and the same Intent, so all calls share one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes that PendingIntent, and FLAG_IMMUTABLE
        // stops receivers from altering it.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, EnrollmentActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        // Заголовок и текст уведомления
        builder.setContentTitle(title ?: context.getString(R.string.app_name))
        builder.setContentText(text)
        // Развёрнутый текст
        val style = NotificationCompat.BigTextStyle()
        style.bigText(text)
        builder.setStyle(style)
        // When expanded, the big-text style shows the whole message; collapsed, the content text
        // shows a single line.
        builder.setSmallIcon(android.R.drawable.ic_dialog_email)
        builder.setContentIntent(pendingIntent)
        // Автоматически скрывать по тапу
        builder.setAutoCancel(true)
        // Высокий приоритет, категория «сообщение»
        builder.priority = NotificationCompat.PRIORITY_HIGH
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE)

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Уникальный id, чтобы не перезаписывать предыдущее.
        val id = NOTIFICATION_ID + (System.currentTimeMillis() % 1000).toInt()
        // Ids fall in the range 5000..5999. For example, a clock reading that ends in 347 ms gives
        // 5000 + 347 = 5347.
        nm.notify(id, builder.build())
    }

    companion object {
        private const val NOTIFICATION_ID = 5000
        const val CHANNEL_ID = "privador_messages"
    }
}
