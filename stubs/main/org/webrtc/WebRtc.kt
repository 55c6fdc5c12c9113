// Stand-in for the org.webrtc members RemoteAssistService calls (io.github.webrtc-sdk:android is served, but its
// native library cannot load on this JVM). No media or network: the factory makes sources, tracks and peer
// connections; a peer connection writes its offer text from the tracks and data channels it was given, keeps the
// remote description and candidates it is handed, and reports one loopback host candidate per media section.
// The remote peer's data-channel messages are handed in by the host (remoteSend) once the remote description is set.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import java.nio.ByteBuffer

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)

    fun dispose() {}

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

interface CapturerObserver

class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

open class MediaStreamTrack internal constructor(private val id: String) {
    fun id() = id
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id)

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    fun release() {}

    companion object {
        @JvmStatic fun create() = EglBase()
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

class ScreenCapturerAndroid(
    private val mediaProjectionPermissionResultData: Intent,
    private val mediaProjectionCallback: MediaProjection.Callback,
) {
    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {}
    fun startCapture(width: Int, height: Int, framerate: Int) {}
    fun stopCapture() {}
    fun dispose() {}
}

class MediaConstraints

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class DataChannel internal constructor(val label: String) {
    class Init

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onMessage(buffer: Buffer)
    }

    private var observer: Observer? = null

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    internal fun receive(text: String) = observer?.onMessage(Buffer(ByteBuffer.wrap(text.toByteArray()), false)) != null

    fun dispose() {
        observer = null
    }
}

class PeerConnection internal constructor(private val config: RTCConfiguration, private val observer: Observer) {
    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>)

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
    }

    private val tracks = mutableListOf<Pair<MediaStreamTrack, List<String>>>()
    private val channels = mutableListOf<DataChannel>()
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set
    /** Stand-in only: the candidates handed to [addIceCandidate]. */
    val remoteCandidates = mutableListOf<IceCandidate>()
    private var closed = false

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        tracks += track to streamIds
    }

    fun createDataChannel(label: String, init: DataChannel.Init) = DataChannel(label).also { channels += it }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (closed) return observer.onCreateFailure("closed")
        val sdp = StringBuilder("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        tracks.forEachIndexed { mid, (track, streams) ->
            sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:$mid\r\na=sendonly\r\n")
                .append("a=msid:${streams.firstOrNull() ?: "-"} ${track.id()}\r\na=rtpmap:96 VP8/90000\r\n")
        }
        if (channels.isNotEmpty()) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n")
                .append("a=mid:${tracks.size}\r\na=sctp-port:5000\r\n")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp.toString()))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        if (closed) return observer.onSetFailure("closed")
        localDescription = sdp
        observer.onSetSuccess()
        val mids = Regex("a=mid:(\\S+)").findAll(sdp.description).map { it.groupValues[1] }.toList()
        mids.forEachIndexed { index, mid ->
            this.observer.onIceCandidate(IceCandidate(mid, index, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        if (closed || localDescription == null) return observer.onSetFailure("no local description")
        remoteDescription = sdp
        observer.onSetSuccess()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed || remoteDescription == null) return false
        remoteCandidates += candidate
        return true
    }

    /** Stand-in only: the remote peer sends [text] on the data channel [label]; false before the connection is up. */
    fun remoteSend(label: String, text: String): Boolean =
        !closed && remoteDescription != null && channels.filter { it.label == label }.any { it.receive(text) }

    fun dispose() {
        closed = true
        channels.forEach { it.dispose() }
    }
}
