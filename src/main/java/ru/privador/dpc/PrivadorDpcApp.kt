/*
 * Application subclass that creates the token store and JIT session store and manager when the
 * process starts, and serves a shared backend client through the api getter. The client is rebuilt
 * whenever the stored base URL or token changes. onCreate has to create tokenStore before anything
 * reads api, because the getter reads tokenStore. Background workers and the SIM listener start
 * only on an enrolled device. getInstance returns the instance stored at the start of onCreate.
 */
package ru.privador.dpc

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import ru.privador.core.api.PrivadorApi
import ru.privador.core.auth.TokenStore
import ru.privador.dpc.jit.JitSessionManager
import ru.privador.dpc.jit.JitSessionStore
import ru.privador.dpc.remoteassist.RemoteAssistPollWorker
import ru.privador.dpc.sim.SimWatcher
import ru.privador.dpc.worker.DailySyncWorker
import ru.privador.dpc.worker.ScheduleCheckWorker

open class PrivadorDpcApp : Application() {

    lateinit var tokenStore: TokenStore
        private set

    lateinit var jitManager: JitSessionManager
        private set

    lateinit var jitStore: JitSessionStore
        private set
    
    private lateinit var simWatcher: SimWatcher

    /**
     * Cached client, plus the token it was built with; the api getter compares both to decide
     * whether to reuse it.
     */
    private var apiClient: PrivadorApi? = null
    private var apiClientToken: String? = null

    // API клиент — берёт URL и токен из TokenStore (пересоздаётся, когда они меняются)
    val api: PrivadorApi
        /**
         * Synchronized so that concurrent callers cannot each build a client; for example, after
         * the token changes from A to B, the next call builds one new client and later calls reuse
         * it.
         */
        @Synchronized get() {
            val baseUrl = tokenStore.apiBaseUrl ?: DEFAULT_API_URL
            val token = tokenStore.token
            // The return inside let exits the getter with the cached client.
            apiClient?.let { if (it.baseUrl == baseUrl && apiClientToken == token) return it }
            apiClientToken = token
            return PrivadorApi(
                baseUrl = baseUrl,
                tokenProvider = { tokenStore.token },
                userAgent = "PrivadorDpc/0.2.3 Android",
            ).also { apiClient = it }
        }

    /** Owner/admin PIN check at the backend: 200/204 is a match, any other answer or no answer is not. */
    suspend fun verifyOwnerPin(pin: String): Boolean =
        runCatching { api.verifyAdminPin(pin) }.getOrNull().let { it == 200 || it == 204 }

    override fun onCreate() {
        super.onCreate()
        // Set first, so code that calls getInstance during the steps below finds it.
        instance = this

        tokenStore = TokenStore(this)
        jitStore = JitSessionStore(this)
        jitManager = JitSessionManager(this, jitStore, api)
        jitManager.onStart()

        createNotificationChannel()
        
        // Initialize SIM Watcher
        simWatcher = SimWatcher(this)

        // Always ensure foreground notification channel is ready, even if not yet enrolled
        RemoteAssistPollWorker.ensureChannel(this)

        // Запланировать фоновые воркеры только если устройство зачислено
        if (tokenStore.isEnrolled) {
            // Unenrolled devices get the channel but no workers or SIM listener.
            DailySyncWorker.schedule(this)
            ScheduleCheckWorker.schedule(this)
            RemoteAssistPollWorker.schedule(this)
        
            // Start SIM listener
            simWatcher.start(this)
        }
    }

    override fun onTerminate() {
        // runCatching keeps a failing close from skipping super.onTerminate.
        runCatching { apiClient?.close() }
        super.onTerminate()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_SERVICE,
            getString(R.string.notification_channel_service),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_service_desc)
            setShowBadge(false)
        }
        val mgr = getSystemService(NotificationManager::class.java)
        mgr?.createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_SERVICE = "privador_service"
        val DEFAULT_API_URL: String
            get() = "https://api.devicehub.example"
        val DEFAULT_MQTT_URL: String
            get() = "mqtts://mqtt.devicehub.example:8883"

        /**
         * Volatile makes the reference written in onCreate visible to other threads; calling
         * getInstance before onCreate throws.
         */
        @Volatile
        private lateinit var instance: PrivadorDpcApp

        fun getInstance(): PrivadorDpcApp = instance
    }
}
