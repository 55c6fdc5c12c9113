package ru.privador.dpc.remoteassist

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.IntentCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import ru.privador.core.models.RemoteAssistSignalMessage
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.R

/**
 * Foreground service (media projection) of an accepted remote-assist session: shares the screen in a WebRTC
 * session signalled through the backend ([SignalingClient]); in control mode the operator's taps and long
 * presses arrive on a data channel and are carried out by [RemoteControlAccessibilityService].
 * Started by [RemoteAssistActivity] with session_id, mode (view/control), result_code and result_data.
 */
class RemoteAssistService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var sessionId = ""
    private var mode = MODE_VIEW
    private var resultData: Intent? = null
    private var active = false

    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var capturer: ScreenCapturerAndroid? = null
    private var signaling: SignalingClient? = null
    internal var peer: PeerConnection? = null
        private set

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!active) {
            sessionId = intent?.getStringExtra("session_id").orEmpty()
            mode = intent?.getStringExtra("mode") ?: MODE_VIEW
            resultData = intent?.let { IntentCompat.getParcelableExtra(it, "result_data", Intent::class.java) }
        }
        ServiceCompat.startForeground(
            this, NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        )
        if (sessionId.isBlank() || resultData == null) {
            Log.w(TAG, "no session or capture result")
            stopSelf()
        } else if (!active) {
            active = true
            mainHandler.post { startSession(this) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopSession(this)
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val control = mode == MODE_CONTROL
        val builder = NotificationCompat.Builder(this, RemoteAssistPollWorker.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(getString(if (control) R.string.ra_control_active_title else R.string.ra_active_title))
            .setContentText(getString(if (control) R.string.ra_control_active_body else R.string.ra_active_body))
            .setOngoing(true)
        if (control && RemoteControlAccessibilityService.instance == null) {
            val settings = PendingIntent.getActivity(
                this, 0,
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE
            )
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.ra_control_enable_hint)))
                .addAction(0, getString(R.string.ra_control_open_settings), settings)
        }
        return builder.build()
    }

    private fun openPeer(turn: Map<String, String>, client: SignalingClient): PeerConnection? {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions()
        )
        val egl = EglBase.create().also { eglBase = it }
        val peerFactory = PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
        val source = peerFactory.createVideoSource(true)
        val helper = SurfaceTextureHelper.create("RaCapture", egl.eglBaseContext).also { textureHelper = it }
        val onStop = object : MediaProjection.Callback() {
            override fun onStop() {
                mainHandler.post { stopSession(this@RemoteAssistService) }
            }
        }
        val cap = ScreenCapturerAndroid(resultData!!, onStop).also { capturer = it }
        cap.initialize(helper, this, source.capturerObserver)
        val metrics = resources.displayMetrics
        cap.startCapture(metrics.widthPixels, metrics.heightPixels, FPS)

        val observer = object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) = client.sendCandidate(candidate)
        }
        val pc = peerFactory.createPeerConnection(PeerConnection.RTCConfiguration(iceServers(turn)), observer) ?: return null
        pc.addTrack(peerFactory.createVideoTrack("screen", source), listOf("privador"))
        if (mode == MODE_CONTROL) {
            pc.createDataChannel("control", DataChannel.Init()).registerObserver(object : DataChannel.Observer {
                override fun onMessage(buffer: DataChannel.Buffer) {
                    val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                    onControlEvent(String(bytes))
                }
            })
        }
        return pc
    }

    private fun onSignal(msg: RemoteAssistSignalMessage) {
        val pc = peer ?: return
        when (msg.kind) {
            SignalingClient.KIND_ANSWER ->
                pc.setRemoteDescription(sdpObserver(), SessionDescription(SessionDescription.Type.ANSWER, msg.body))
            SignalingClient.KIND_CANDIDATE ->
                if (!pc.addIceCandidate(signaling!!.candidateOf(msg.body))) Log.w(TAG, "candidate not applied")
            SignalingClient.KIND_BYE -> mainHandler.post { stopSession(this) }
        }
    }

    /** A control event from the operator: {"type":"tap"|"long_press","x":..,"y":..,"duration_ms":..}. */
    internal fun onControlEvent(text: String) {
        val ev = runCatching { json.decodeFromString<ControlEvent>(text) }.getOrElse {
            Log.w(TAG, "bad control event: ${it.message}"); return
        }
        val gesture: (RemoteControlAccessibilityService) -> Any? = when (ev.type) {
            "tap" -> { svc -> dispatchTap(ev.x, ev.y, ev.duration_ms ?: TAP_MS, svc) }
            "long_press" -> { svc -> dispatchLongPress(ev.x, ev.y, ev.duration_ms ?: LONG_PRESS_MS, svc) }
            else -> return
        }
        RemoteControlAccessibilityService.instance?.let(gesture)
            ?: Log.w(TAG, "accessibility service not enabled")
    }

    @Serializable
    private data class ControlEvent(val type: String, val x: Float, val y: Float, val duration_ms: Long? = null)

    companion object {
        private const val TAG = "RaService"
        private const val NOTIF_ID = 1041
        private const val NOTIF_ENDED_ID = 1042
        private const val FPS = 15
        private const val TAP_MS = 50L
        private const val LONG_PRESS_MS = 800L
        const val MODE_VIEW = "view"
        const val MODE_CONTROL = "control"

        private val json = Json { ignoreUnknownKeys = true }

        /** TURN/STUN servers from the pending session's `turn` (urls comma-separated, username, credential). */
        private fun iceServers(turn: Map<String, String>): List<PeerConnection.IceServer> {
            val urls = turn["urls"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            if (urls.isEmpty()) return emptyList()
            return listOf(
                PeerConnection.IceServer.builder(urls)
                    .setUsername(turn["username"].orEmpty())
                    .setPassword(turn["credential"].orEmpty())
                    .createIceServer()
            )
        }

        private fun sdpObserver(onCreated: (SessionDescription) -> Unit = {}) = object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) = onCreated(sdp)
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String) {
                Log.w(TAG, "sdp create failed: $error")
            }
            override fun onSetFailure(error: String) {
                Log.w(TAG, "sdp set failed: $error")
            }
        }

        @JvmStatic
        fun startSession(service: RemoteAssistService) = with(service) {
            val app = application as PrivadorDpcApp
            val client = SignalingClient(app.api, sessionId, scope).also { signaling = it }
            scope.launch {
                val turn = runCatching {
                    app.api.remoteAssistPending().sessions.firstOrNull { it.session_id == sessionId }?.turn
                }.getOrNull().orEmpty()
                val pc = openPeer(turn, client)
                if (pc == null) {
                    mainHandler.post { stopSession(service) }
                    return@launch
                }
                peer = pc
                client.start { onSignal(it) }
                pc.createOffer(sdpObserver { offer ->
                    client.send(SignalingClient.KIND_OFFER, offer.description)
                    pc.setLocalDescription(sdpObserver(), offer)
                }, MediaConstraints())
            }
            Unit
        }

        @JvmStatic
        fun stopSession(service: RemoteAssistService) = with(service) {
            if (!active) return@with
            active = false
            signaling?.stop()
            runCatching { capturer?.stopCapture() }
            capturer?.dispose()
            peer?.dispose()
            factory?.dispose()
            textureHelper?.dispose()
            eglBase?.release()
            val ended = NotificationCompat.Builder(this, RemoteAssistPollWorker.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle(getString(R.string.ra_session_ended))
                .setAutoCancel(true)
                .build()
            NotificationManagerCompat.from(this).notify(NOTIF_ENDED_ID, ended)
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }

        @JvmStatic
        fun dispatchTap(x: Float, y: Float, durationMs: Long, svc: RemoteControlAccessibilityService) =
            svc.pressAt(x, y, durationMs)

        @JvmStatic
        fun dispatchLongPress(x: Float, y: Float, durationMs: Long, svc: RemoteControlAccessibilityService) =
            svc.pressAt(x, y, durationMs)
    }
}
