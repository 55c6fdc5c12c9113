/*
 * Keeps a foreground service running that connects to an MQTT broker with the stored enrollment
 * credentials, passes each received command to CommandHandler one at a time, and posts a battery
 * heartbeat every five minutes. onStartCommand checks enrollment, then starts the connection, the
 * heartbeat loop and a one-off pending-command fetch, all on lifecycleScope so they end with the
 * service. A failed connect discards its client and calls startMqtt again after 60 seconds. The
 * companion's running flow is true from onCreate until onDestroy, so callers can observe the
 * service without binding to it.
 */
package ru.privador.dpc.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import ru.privador.core.models.Heartbeat
import ru.privador.core.mqtt.MqttCommandClient
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.R
import ru.privador.dpc.command.CommandHandler
import ru.privador.dpc.enrollment.EnrollmentActivity

/**
 * Long-running service that:
 *  - keeps an MQTT connection open to the configured broker
 *  - processes incoming MQTT commands
 *  - sends a heartbeat every 5 minutes
 *  - processes pending commands on start.
 */
class MqttCommandService : LifecycleService() {

    private val app: PrivadorDpcApp by lazy { applicationContext as PrivadorDpcApp }
    /**
     * Set only after connect succeeds, so while it is non-null startMqtt does nothing.
     */
    private var mqtt: MqttCommandClient? = null
    private var heartbeatJob: kotlinx.coroutines.Job? = null
    private var reconnectJob: kotlinx.coroutines.Job? = null
    /**
     * Active while a connect is in flight; together with mqtt it keeps a repeated onStartCommand
     * from opening a second client.
     */
    private var connectJob: kotlinx.coroutines.Job? = null
    private lateinit var commandHandler: CommandHandler

    /**
     * Binding is not offered, but super is still called so LifecycleService can dispatch its
     * lifecycle events.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }

    override fun onCreate() {
        super.onCreate()
        commandHandler = CommandHandler(this)
        // Runs in onCreate because a service launched with startForegroundService must call
        // startForeground promptly.
        startForegroundCompat(NOTIFICATION_ID, buildNotification())
        _running.value = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_NOT_STICKY keeps the system from recreating an unenrolled service after stopSelf.
        if (!app.tokenStore.isEnrolled) {
            Log.w(TAG, "not enrolled — stopping")
            stopSelf(); return START_NOT_STICKY
        }
        // After a location permission grant, re-start as foreground so the
        // foreground service type includes location.
        if (intent?.action == ACTION_REFRESH_FGS_TYPE) {
            Log.i(TAG, "refreshing FGS type after permission grant")
            startForegroundCompat(NOTIFICATION_ID, buildNotification())
        }
        // Each start command restarts the heartbeat loop, so one heartbeat goes out at once, while
        // startMqtt returns early if a client is already connected or connecting.
        startMqtt()
        startHeartbeat()
        // give the device a chance to collect a fresh pending list right away
        lifecycleScope.launch {
            // A failure here is only logged and is not retried.
            runCatching { commandHandler.processPending() }
                .onFailure { Log.w(TAG, "pending fetch failed: ${it.message}") }
        }
        // When the system recreates a sticky service the intent is null, so the FGS refresh branch
        // is skipped.
        return START_STICKY
    }

    override fun onDestroy() {
        // Jobs are cancelled before disconnecting so a pending reconnect cannot open a new client.
        // The collectors too: their awaitClose unsubscribes, which waits forever on a disconnected client.
        heartbeatJob?.cancel(); reconnectJob?.cancel(); lifecycleScope.coroutineContext.cancelChildren()
        // Wrapped so that a disconnect error cannot stop running from being cleared or
        // super.onDestroy from running.
        runCatching { mqtt?.disconnect() }
        _running.value = false
        super.onDestroy()
    }

    private fun startMqtt() {
        if (mqtt != null || connectJob?.isActive == true) return
        // If any credential (tenant, device, token or broker URL) is missing, this returns without
        // scheduling a reconnect.
        val tenantId = app.tokenStore.tenantId ?: return
        val deviceId = app.tokenStore.deviceId ?: return
        // The client gets a function rather than a value, so each call reads whatever token the
        // store holds at that moment; the call below only checks that a token exists now.
        val tokenProvider: () -> String? = { app.tokenStore.token }
        tokenProvider()
            ?: return  // token missing
        val mqttUrl = app.tokenStore.mqttBrokerUrl ?: return

        val client = MqttCommandClient(
            brokerUrl = mqttUrl,
            tenantId = tenantId,
            deviceId = deviceId,
            tokenProvider = tokenProvider,
        )
        connectJob = lifecycleScope.launch { try {
            // The connect blocks until the broker answers, so it runs off the main thread.
            withContext(Dispatchers.IO) { client.connect() }
            // Assigned only after connect returns; a failed connect leaves it null, so the later
            // retry can pass the guard.
            mqtt = client
            // A separate coroutine, because collecting commands runs until cancelled and would
            // otherwise block the JIT subscription below.
            lifecycleScope.launch {
                // One command at a time: the next waits until this one is handled.
                client.commands().collect { cmd ->
                    runCatching { commandHandler.handle(cmd) }
                        .onFailure { Log.e(TAG, "cmd ${cmd.id} failed: ${it.message}", it) }
                }
            }
            // JIT events are subscribed only once connected.
            app.jitManager.subscribe(client.jitEvents())
            Log.i(TAG, "MQTT connected: $mqttUrl")
        } catch (e: Throwable) {
            Log.e(TAG, "MQTT connect failed: ${e.message}", e)
            // The failed client is thrown away, and the retry builds a new one.
            runCatching { client.disconnect() }
            // schedule a reconnect attempt
            reconnectJob?.cancel()
            // Any earlier retry is cancelled first, so at most one is pending. After 60_000 ms
            // connectJob has finished, so the retried startMqtt gets past its guard.
            reconnectJob = lifecycleScope.launch {
                kotlinx.coroutines.delay(60_000)
                startMqtt()
            }
        } }
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = lifecycleScope.launch {
            // Ends only when the job is cancelled, by startHeartbeat or onDestroy. A failed
            // heartbeat is logged and the loop continues, so the gap between posts is five minutes
            // plus the time each call takes.
            while (true) {
                runCatching {
                    app.api.heartbeat(
                        Heartbeat(currentBattery())
                    )
                }.onFailure { Log.w(TAG, "hb failed: ${it.message}") }
                kotlinx.coroutines.delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    private fun currentBattery(): Int? {
        val bm = getSystemService(Context.BATTERY_SERVICE) as? android.os.BatteryManager
        // Returns null when the battery service is not available, and the Heartbeat is then sent
        // with null.
        return bm?.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // Either permission is enough to add the location type.
        return fine || coarse
    }

    private fun startForegroundCompat(notificationId: Int, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {  // Android 14+ requires explicit foreground service type.
            // With only coarse granted, the type is SPECIAL_USE or LOCATION. With neither
            // permission it is SPECIAL_USE alone, because Android 14+ rejects a location service
            // type without a location permission.
            val type = if (hasLocationPermission()) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            }
            Log.d(TAG, "startForeground type=$type (locationGranted=${hasLocationPermission()})")
            startForeground(notificationId, notification, type)
        } else {
            startForeground(notificationId, notification)
        }
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens EnrollmentActivity. FLAG_IMMUTABLE stops the receiver
        // from changing the intent.
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, EnrollmentActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(this, PrivadorDpcApp.CHANNEL_SERVICE)
        builder.setContentTitle(getString(R.string.service_notification_title))
        builder.setContentText(getString(R.string.service_notification_text))
        builder.setSmallIcon(android.R.drawable.ic_lock_lock)
        builder.setContentIntent(pi)
        // ongoing, "service" category, low priority
        builder.setOngoing(true)
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        builder.priority = NotificationCompat.PRIORITY_LOW
        return builder.build()
    }

    companion object {
        private const val TAG = "MqttCommandService"
        /**
         * onCreate and the refresh use the same id, so the refresh replaces the existing
         * notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 1001
        /**
         * 5 × 60_000 = 300_000 ms.
         */
        private const val HEARTBEAT_INTERVAL_MS = 5L * 60_000
        const val ACTION_REFRESH_FGS_TYPE = "ru.privador.dpc.action.REFRESH_FGS_TYPE"

        /**
         * Held in the companion, so it is shared across the whole process rather than tied to one
         * service instance.
         */
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running

        /**
         * This obliges the service to call startForeground, which onCreate does.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, MqttCommandService::class.java))
        }
        fun stop(context: Context) {
            context.stopService(Intent(context, MqttCommandService::class.java))
        }

        /** Re-call startForeground with the current FGS type so newly granted
         * capabilities (location) take effect immediately. */
        fun refreshFgsType(context: Context) {
            val intent = Intent(context, MqttCommandService::class.java).apply {
                action = ACTION_REFRESH_FGS_TYPE
            }
            // If the service is already running, onCreate is skipped, so the action check in
            // onStartCommand is what calls startForeground again with the new type.
            context.startForegroundService(intent)
        }
    }
}
