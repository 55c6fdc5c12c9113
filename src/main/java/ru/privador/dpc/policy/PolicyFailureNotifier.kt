/*
 * Stores each policy-application result in PolicySnapshot and decides whether to show one error
 * notification for it. An empty failure list clears the snapshot and cancels the notification. A
 * non-empty list is always saved with a UTC timestamp. The notification is shown only when at
 * least one failed string matches none of the known not-implemented substrings. The constructor
 * creates the channel so that notifyUser can post to it. Posting and cancelling share one
 * notification id, so each result replaces or removes the previous one.
 */
package ru.privador.dpc.policy

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import ru.privador.core.models.Policy
import ru.privador.dpc.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Создаёт канал уведомлений и показывает уведомление
 * "Применение политики не удалось", когда у политики есть failed-секции.
 * Тап по уведомлению открывает [PolicyFailureDetailsActivity].
 *
 * Если все failed-секции — известные "not implemented" ошибки,
 * уведомление **не** показывается, но запись в [PolicySnapshot]
 * всё равно сохраняется.
 */
class PolicyFailureNotifier(private val context: Context) {

    /**
     * The channel is created only when it is missing, so constructing this class again does not
     * recreate it.
     */
    init {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.policy_fail_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.policy_fail_channel_desc)
                enableLights(true)
                enableVibration(false)
            }
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * Проверяет, содержит ли строка failed-секции один из маркеров
     * «это DPC ещё не умеет применить».
     */
    private fun isKnownNotImplemented(failed: String): Boolean {
        // The patterns are all lowercase, so lowercasing here makes the match case-insensitive.
        // Example: "Wifi: Not Implemented" matches "not implemented".
        val low = failed.lowercase()
        return KNOWN_NOT_IMPLEMENTED_PATTERNS.any { low.contains(it) }
    }

    private fun isoNow(): String {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared. The
        // 'Z' is a literal, and it is accurate only because the zone is set to UTC on the next
        // line.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    fun notifyUser(policy: Policy, failed: List<String>) {
        // An empty list means every section applied, so any earlier notification and stored
        // failure are cleared.
        if (failed.isEmpty()) {
            cancel()
            // Очищаем snapshot — все секции применились.
            PolicySnapshot.recordFailure(context, null)
            return
        }

        // Всегда сохраняем в snapshot, даже если уведомление не будет показано.
        PolicySnapshot.recordFailure(
            context,
            PolicyFailureRecord(
                policyId = policy.id,
                policyVersion = policy.version,
                occurredAt = isoNow(),
                failed = failed,
            ),
        )

        // Если ВСЕ failed — известные «not implemented», уведомление не показываем.
        val userActionable = failed.filterNot { isKnownNotImplemented(it) }
        // Example: for ["wifi: not yet implemented", "vpn: timeout"], only "vpn: timeout" remains,
        // so the notification is shown. When nothing remains, cancel removes a notification left
        // from an earlier run.
        if (userActionable.isEmpty()) {
            Log.i(
                TAG,
                "policy ${policy.id} v${policy.version}: all failures are known-not-impl, " +
                    "snapshot saved, notification suppressed",
            )
            cancel()
            return
        }

        // The fixed request code together with FLAG_UPDATE_CURRENT reuses one PendingIntent.
        // FLAG_IMMUTABLE satisfies the mutability flag that newer Android versions require.
        val openIntent = PendingIntent.getActivity(
            context,
            NOTIF_REQUEST_CODE,
            Intent(context, PolicyFailureDetailsActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val title = context.getString(R.string.policy_fail_notif_title)
        val summary = context.getString(R.string.policy_fail_notif_body)

        // Only the fixed title and body strings are shown. The failed sections are not included in
        // the text, and auto-cancel dismisses the notification on tap.
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(summary)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(summary),
            )
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, notif)
    }

    fun cancel() {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID)
    }

    companion object {
        const val CHANNEL_ID = "privador_policy_failures"
        /**
         * notifyUser and cancel both use this id, so a new post replaces the shown notification.
         */
        private const val NOTIFICATION_ID = 4100
        private const val NOTIF_REQUEST_CODE = 4101
        private const val TAG = "PolicyFailureNotifier"

        // Подстроки в строке failed-секции, которые означают «эта функция ещё
        // не реализована в DPC».
        private val KNOWN_NOT_IMPLEMENTED_PATTERNS = listOf(
            "dpc apply not implemented",
            "not yet implemented",
            "not implemented",
            "requires device owner",
        )
    }
}
