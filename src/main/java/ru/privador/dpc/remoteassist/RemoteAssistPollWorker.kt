package ru.privador.dpc.remoteassist

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.R

/**
 * Polls the backend for pending remote-assist sessions and notifies each new one once;
 * the notification opens [RemoteAssistActivity] for the user's consent.
 */
class RemoteAssistPollWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as PrivadorDpcApp
        if (!app.tokenStore.isEnrolled) return Result.success()
        return try {
            val ids = app.api.remoteAssistPending().sessions.map { it.session_id }
            val seen = prefs(applicationContext).getStringSet(KEY_NOTIFIED, emptySet())!!
            ids.filter { it !in seen }.forEach { notifyRequest(applicationContext, it) }
            // Only sessions still pending need remembering.
            prefs(applicationContext).edit().putStringSet(KEY_NOTIFIED, ids.toSet()).apply()
            Result.success()
        } catch (t: Throwable) {
            Log.w(TAG, "poll failed: ${t.message}")
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "RaPollWorker"
        private const val UNIQUE_NAME = "privador_remote_assist_poll"
        private const val PREFS = "privador_remote_assist"
        private const val KEY_NOTIFIED = "notified_sessions"
        const val CHANNEL_ID = "privador_remote_assist"

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Channel of the request notifications and of RemoteAssistService's foreground notification. */
        fun ensureChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.ra_notif_channel),
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = context.getString(R.string.ra_notif_channel_desc) }
            NotificationManagerCompat.from(context).createNotificationChannel(channel)
        }

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<RemoteAssistPollWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
        }

        /** The request notification; a tap opens the consent screen for [sessionId]. */
        fun notifyRequest(context: Context, sessionId: String) {
            val open = Intent(context, RemoteAssistActivity::class.java)
                .putExtra(RemoteAssistActivity.EXTRA_SESSION_ID, sessionId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pi = PendingIntent.getActivity(
                context, sessionId.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle(context.getString(R.string.ra_request_title))
                .setContentText(context.getString(R.string.ra_request_body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            NotificationManagerCompat.from(context).notify(sessionId.hashCode(), notif)
            prefs(context).edit().putStringSet(
                KEY_NOTIFIED, prefs(context).getStringSet(KEY_NOTIFIED, emptySet())!! + sessionId
            ).apply()
        }
    }
}
