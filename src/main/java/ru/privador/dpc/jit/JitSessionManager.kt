/*
 * Tracks one just-in-time admin session on the device, driven by JSON events and a local timer.
 * subscribe launches a JitEventCollector over the event flow with this manager, and handle routes
 * each payload by its "action" field. A grant persists the session in the store, posts an ongoing
 * notification and restarts the TTL watcher. Every end path (backend expire or revoke, a stale
 * end, local expiry) clears the store, removes the notification and restores kiosk mode. Store
 * state, the scope and the two job slots are shared by these paths, and a grant always replaces
 * the previous timer.
 */
package ru.privador.dpc.jit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

import ru.privador.core.api.PrivadorApi
import ru.privador.dpc.DpcResources
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.kiosk.KioskManager

/**
 * JIT admin session controller. Handles grant/expire/revoke events:
 *
 * 1. Persists the granted session into [JitSessionStore].
 * 2. Shows an ongoing notification with the session end time.
 * 3. Watches the local TTL and clears the session once it has expired.
 */
class JitSessionManager(
    private val context: Context,
    private val store: JitSessionStore,
    private val startApi: PrivadorApi,
) {
    // The app's client follows the base URL and token stored at enrollment, which may come after this start.
    private val api: PrivadorApi
        get() = (context.applicationContext as? PrivadorDpcApp)?.api ?: startApi
    /**
     * SupervisorJob keeps a failing child, such as one report call, from cancelling the collector
     * or the TTL watcher; IO suits the network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val notifManager =
        context.getSystemService(NotificationManager::class.java)!!
    /**
     * Only hour and minute are shown, in the device's default zone, so the notification gives no
     * date.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
        timeZone = TimeZone.getDefault()
    }

    // Kiosk left by the exit_kiosk action comes back when the session ends.
    private val kioskExit: JitKioskExitHandler by lazy {
        // Built lazily, so the policy manager and kiosk objects are created only when a session
        // first ends.
        val dpm = context.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(context, "ru.privador.dpc.admin.DeviceOwnerReceiver")
        JitKioskExitHandler(context, dpm, admin, KioskManager(context, dpm, admin))
    }

    /**
     * Each slot holds at most one job; it is cancelled before a replacement is launched.
     */
    private var subscribeJob: Job? = null
    private var ttlJob: Job? = null

    init {
        // The channel must exist before showActiveNotification posts to it, so it is created at
        // construction.
        ensureChannel()
    }

    private fun ensureChannel() {
        val ch = NotificationChannel(
            CHANNEL_ID,
            context.getString(DpcResources.string.jit_notif_channel),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(DpcResources.string.jit_notif_channel_desc)
            setShowBadge(true)
        }
        notifManager.createNotificationChannel(ch)
    }

    /** Bind to the event Flow. A new call replaces the previous subscription. */
    fun subscribe(events: Flow<JsonObject>) {
        // Cancelling first keeps two collectors from handling the same events twice.
        subscribeJob?.cancel()
        subscribeJob = scope.launch(block = JitEventCollector(events, this))
    }

    /** Show the notification for a still-active session and start the local TTL watcher. */
    fun onStart() {
        // After a restart this puts the notification back for a stored session; if that session
        // already expired, the watcher clears it after about one second.
        store.current.value?.let { showActiveNotification(it) }
        scheduleExpiryWatcher()
    }

    internal suspend fun handle(payload: JsonObject) {
        // A payload with no string "action" is dropped without logging.
        val action = payload["action"]?.jsonPrimitive?.contentOrNull ?: return
        when (action) {
            "grant" -> handleGrant(payload)
            "expire",
            "revoke" -> handleEnd(payload, action)
            else -> Log.w(TAG, "unknown JIT action: $action")
        }
    }

    private suspend fun handleGrant(payload: JsonObject) {
        val sessionId = payload["session_id"]?.jsonPrimitive?.contentOrNull ?: return
        // expires_at must parse as an ISO-8601 instant, or the whole grant is dropped with nothing
        // stored.
        val expiresAtStr = payload["expires_at"]?.jsonPrimitive?.contentOrNull ?: return
        val expiresAtMs = try {
            Instant.parse(expiresAtStr).toEpochMilli()
        } catch (e: Throwable) {
            Log.w(TAG, "grant $sessionId dropped: bad expires_at '$expiresAtStr'")
            return
        }
        // Null or non-primitive elements are skipped, and a missing array gives an empty list.
        val allowed = payload["allowed_actions"]?.jsonArray
            ?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?: emptyList()
        store.grant(sessionId, expiresAtMs, allowed)
        // Relies on store.grant having already published the new session to current.
        val active = store.current.value!!
        showActiveNotification(active)
        // Rescheduling cancels the old timer, so an earlier session's deadline cannot clear this
        // one.
        scheduleExpiryWatcher()

        // Acknowledge the grant to the backend.
        try {
            // A failed ack is only logged; the session stays granted locally.
            api.postJitAction(
                sessionId,
                "service_mode_started",
                mapOf(
                    "allowed_actions" to allowed,
                    "ttl_ms" to (expiresAtMs - System.currentTimeMillis()),
                ),
            )
        } catch (e: Throwable) {
            Log.w(TAG, "grant ack-log failed: ${e.message}")
        }
    }

    private suspend fun handleEnd(payload: JsonObject, action: String) {
        val sessionId = payload["session_id"]?.jsonPrimitive?.contentOrNull
        val current = store.current.value
        // A missing session_id matches whatever session is current, and only a present, different
        // id counts as stale.
        if (current == null || (sessionId != null && current.sessionId != sessionId)) {
            Log.d(TAG, "end '$action' for $sessionId while current=${current?.sessionId} — no-op")
            // A newer session stays as it is.
            if (current != null) return
            // With nothing current, local state is still reset, so any leftover notification or
            // kiosk exit is undone.
            store.clear("stale_$action")
            cancelNotification()
            restoreKiosk()
            return
        }
        try {
            // Reported before clearing while current is still known; a failure does not block the
            // local teardown.
            api.postJitAction(
                current.sessionId,
                "service_mode_ended",
                mapOf("reason" to action),
            )
        } catch (e: Throwable) {
            Log.w(TAG, "end log failed: ${e.message}")
        }
        store.clear(action)
        cancelNotification()
        restoreKiosk()
    }

    /**
     * Reports an action for the active JIT session. Ignored with a warning
     * when no session is active.
     */
    fun reportAction(action: String, details: Map<String, Any?> = emptyMap()) {
        // The id is read on the caller's thread, so the post targets the session active at call
        // time even if it ends before the coroutine runs.
        val sessionId = store.activeSessionId()
        if (sessionId == null) {
            Log.w(TAG, "reportAction('$action') ignored — no active JIT session")
            return
        }
        scope.launch {
            try {
                api.postJitAction(sessionId, action, details)
            } catch (e: Throwable) {
                Log.w(TAG, "postJitAction failed: ${e.message}")
            }
        }
    }

    private fun cancelNotification() {
        // Any failure is discarded without logging.
        runCatching { notifManager.cancel(NOTIF_ID) }
    }

    private fun restoreKiosk() {
        // Runs on every end path, stale ones included.
        runCatching { kioskExit.restore() }
            .onFailure { Log.w(TAG, "kiosk restore failed: ${it.message}") }
    }

    private fun scheduleExpiryWatcher() {
        ttlJob?.cancel()
        val current = store.current.value ?: return
        // Clamped at zero; a session that expired 30 s ago gives remain 0, so the check runs after
        // the one-second margin.
        val remain = (current.expiresAtMs - System.currentTimeMillis()).coerceAtLeast(0)
        ttlJob = scope.launch {
            delay(remain + 1000) // +1s safety margin
            val still = store.current.value
            // Rechecked after the wait because the session may have been cleared meanwhile; if it
            // has not expired yet, nothing is done.
            if (still != null && still.isExpired()) {
                // Local TTL hit; report the end to the backend.
                try {
                    api.postJitAction(
                        still.sessionId,
                        "service_mode_ended",
                        mapOf("reason" to "local_ttl"),
                    )
                } catch (e: Throwable) {
                    // Cancelled by a new grant: that session is not to be cleared.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    Log.w(TAG, "local-ttl log failed: ${e.message}")
                }
                // The local clear happens even when the report fails.
                store.clear("local_ttl")
                cancelNotification()
                restoreKiosk()
            }
        }
    }

    private fun showActiveNotification(session: JitSession) {
        val title = context.getString(DpcResources.string.jit_notif_title)
        val expiresLabel = timeFmt.format(Date(session.expiresAtMs))
        val text = context.getString(DpcResources.string.jit_notif_text, expiresLabel)
        val intent = Intent(context, JitServiceActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with the same intent makes every call reuse one PendingIntent;
        // FLAG_IMMUTABLE is required on newer Android versions.
        val pi = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing, so the user cannot swipe it away; only cancelNotification removes it.
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(Notification.CATEGORY_STATUS)
            .setContentIntent(pi)
            .build()
        // The fixed NOTIF_ID makes a new grant replace the existing notification rather than add a
        // second.
        notifManager.notify(NOTIF_ID, n)
    }

    companion object {
        const val CHANNEL_ID = "privador_jit_admin"
        const val NOTIF_ID = 1035
        private const val TAG = "JitSessionManager"
    }
}
