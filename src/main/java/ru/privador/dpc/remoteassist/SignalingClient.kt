package ru.privador.dpc.remoteassist

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.webrtc.IceCandidate
import ru.privador.core.api.PrivadorApi
import ru.privador.core.models.RemoteAssistSignalMessage
import ru.privador.core.models.RemoteAssistSignalRequest

/**
 * Signalling of one remote-assist session through the backend: offer and ICE candidates go out with
 * api.remoteAssistSignal (in the order they were handed in), the operator's messages come in by polling
 * api.remoteAssistSignals after the last id seen.
 */
class SignalingClient(
    private val api: PrivadorApi,
    private val sessionId: String,
    private val scope: CoroutineScope,
) {
    private val outbox = Channel<RemoteAssistSignalRequest>(Channel.UNLIMITED)
    private var lastId = 0L
    private var jobs = emptyList<Job>()

    fun start(onMessage: (RemoteAssistSignalMessage) -> Unit) {
        jobs = listOf(
            scope.launch {
                for (request in outbox) {
                    runCatching { api.remoteAssistSignal(sessionId, request.kind, request.body) }
                        .onFailure { Log.w(TAG, "send ${request.kind} failed: ${it.message}") }
                }
            },
            scope.launch {
                while (isActive) {
                    runCatching { api.remoteAssistSignals(sessionId, lastId) }
                        .onSuccess { list ->
                            list.forEach { msg ->
                                lastId = maxOf(lastId, msg.id)
                                if (msg.from_role != ROLE_DEVICE) onMessage(msg)
                            }
                        }
                        .onFailure { Log.w(TAG, "poll failed: ${it.message}") }
                    delay(POLL_MS)
                }
            },
        )
    }

    fun send(kind: String, body: String) {
        outbox.trySend(RemoteAssistSignalRequest(kind, body))
    }

    fun sendCandidate(candidate: IceCandidate) =
        send(KIND_CANDIDATE, json.encodeToString(CandidateBody(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)))

    fun candidateOf(body: String): IceCandidate =
        json.decodeFromString<CandidateBody>(body).let { IceCandidate(it.sdpMid, it.sdpMLineIndex, it.candidate) }

    fun stop() {
        jobs.forEach { it.cancel() }
        outbox.close()
    }

    @Serializable
    private data class CandidateBody(val candidate: String, val sdpMid: String, val sdpMLineIndex: Int)

    companion object {
        private const val TAG = "RaSignaling"
        private const val POLL_MS = 1000L
        private const val ROLE_DEVICE = "device"
        const val KIND_OFFER = "offer"
        const val KIND_ANSWER = "answer"
        const val KIND_CANDIDATE = "candidate"
        const val KIND_BYE = "bye"

        private val json = Json { ignoreUnknownKeys = true }
    }
}
