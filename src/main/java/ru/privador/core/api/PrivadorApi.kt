/*
 * Wraps one Ktor HttpClient that talks JSON to the device endpoints under baseUrl, adding a bearer
 * token from tokenProvider and a fixed User-Agent to every request. Each public call switches to
 * Dispatchers.IO and sends one request. It then either decodes the reply with the shared json
 * instance or returns only its status. Maps holding arbitrary values are turned into JsonElement
 * trees by toJsonElement and sent as prebuilt strings, because kotlinx.serialization has no
 * serializer for Any. Only redeem turns non-2xx replies into exceptions; the other calls return
 * such statuses or pass the error body to the decoder. close must come last, since it shuts the
 * shared client.
 */
package ru.privador.core.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import ru.privador.core.models.AttestationReport
import ru.privador.core.models.CommandAck
import ru.privador.core.models.Heartbeat
import ru.privador.core.models.Inventory
import ru.privador.core.models.Policy
import ru.privador.core.models.PolicyEnvelope
import ru.privador.core.models.RedeemRequest
import ru.privador.core.models.RedeemResponse
import ru.privador.core.models.RemoteAssistAckRequest
import ru.privador.core.models.RemoteAssistPendingList
import ru.privador.core.models.RemoteAssistSignalMessage
import ru.privador.core.models.RemoteAssistSignalRequest
import ru.privador.core.models.SimChangeReport
import ru.privador.core.models.VerifyAdminPinRequest

/**
 * Reads the whole body as UTF-8 and decodes it with a new Json that skips unknown keys; unlike the
 * class's json, it keeps explicitNulls at its default and is rebuilt on each call.
 */
private suspend inline fun <reified T> HttpResponse.body(): T {
    val text = bodyAsText(Charsets.UTF_8)
    return Json { ignoreUnknownKeys = true }.decodeFromString(text)
}

/**
 * HTTP-клиент backend-API.
 *
 * Requests carry a bearer token from [tokenProvider], a JSON Content-Type and
 * the given User-Agent; HTTP logging is disabled.
 */
class PrivadorApi(
    val baseUrl: String,
    internal val tokenProvider: () -> String?,
    private val userAgent: String = "PrivadorDpc/unknown Android",
) {
    /**
     * ContentNegotiation and the manual decodes both use this instance. ignoreUnknownKeys lets
     * replies carry fields the models lack. explicitNulls = false leaves null properties out of
     * encoded bodies and lets absent nullable fields decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    fun getApiBaseUrl(): String = baseUrl

    private val client =
        HttpClient {
            install(ContentNegotiation) { json(json) }
            install(Logging) { level = LogLevel.NONE }
            install(Auth){
                bearer {
                    // The same string serves as both access and refresh token; when tokenProvider
                    // returns null, no tokens are loaded and requests go without an Authorization
                    // header.
                    loadTokens { tokenProvider()?.let { BearerTokens(it, it) } }
                    // Ktor keeps the loaded tokens and calls this after a 401, so a token changed
                    // in tokenProvider since loading is read again here for the retry.
                    refreshTokens {
                        tokenProvider()?.let { BearerTokens(it, it) }
                    }
                }
            }
            // Applies to every request, GET ones included, so the POST calls don't set the JSON
            // Content-Type themselves.
            install(DefaultRequest) {
                contentType(ContentType.Application.Json)
                header("User-Agent", userAgent)
            }
        }

    suspend fun redeem(req: RedeemRequest): RedeemResponse =
        withContext(Dispatchers.IO) {
            val response: HttpResponse =
                client.request("${baseUrl}/api/v1/enrollments/redeem") {
                    method = HttpMethod.Post
                    // A refused code fails with its status, which the enroll screen turns into its message.
                    expectSuccess = true
                    setBody(req)
                }
            // If the body doesn't match RedeemResponse, decodeFromString throws.
            val body = response.bodyAsText()
            json.decodeFromString<RedeemResponse>(body)
        }

    suspend fun policies(): List<Policy> =
        withContext(Dispatchers.IO) {
            // No success check here: a non-2xx reply's body is decoded as a PolicyEnvelope too,
            // and only its policies list is returned.
            val resp: HttpResponse = client.get("${baseUrl}/api/v1/devices/me/policies")
            val body = resp.bodyAsText()
            json.decodeFromString<PolicyEnvelope>(body).policies
        }

    // Returns the raw response text.
    suspend fun pendingCommands(): String =
        withContext(Dispatchers.IO) {
            // The caller gets the text whatever the status, error bodies included.
            val resp: HttpResponse = client.get("${baseUrl}/api/v1/devices/me/commands/pending")
            resp.bodyAsText()
        }

    // Returns the HTTP status code only; the body is not decoded.
    suspend fun postDeviceConsent(rawJson: String): Int =
        withContext(Dispatchers.IO) {
            // rawJson is sent exactly as given under the default JSON Content-Type, and nothing
            // here checks that it is valid JSON.
            val resp = client.request("${baseUrl}/api/v1/devices/me/consent") {
                method = HttpMethod.Post
                setBody(rawJson)
            }
            // Failure statuses come back as values, not exceptions, so the caller must compare the
            // code itself.
            resp.status.value
        }

    suspend fun ack(commandId: String, ack: CommandAck): HttpStatusCode =
        withContext(Dispatchers.IO) {
            // commandId is inserted into the path as is.
            client.request("${baseUrl}/api/v1/commands/$commandId/ack") {
                method = HttpMethod.Post
                setBody(ack)
            }.status
        }

    suspend fun heartbeat(payload: Heartbeat): HttpStatusCode =
        withContext(Dispatchers.IO) {
            client.request("${baseUrl}/api/v1/devices/me/heartbeat") {
                method = HttpMethod.Post
                setBody(payload)
            }.status
        }

    suspend fun inventory(payload: Inventory): HttpStatusCode =
        withContext(Dispatchers.IO) {
            client.request("${baseUrl}/api/v1/devices/me/inventory") {
                method = HttpMethod.Post
                setBody(payload)
            }.status
        }

    suspend fun inventoryApps(payload: Map<String, Any>): HttpStatusCode =
        withContext(Dispatchers.IO) {
            client.request("${baseUrl}/api/v1/devices/me/inventory/apps") {
                method = HttpMethod.Post
                // Map<String, Any> has no serializer, so the map is turned into a JsonElement tree
                // and sent as its JSON text.
                setBody(toJsonElement(payload).toString())
              }.status
        }

    suspend fun inventoryOs(payload: Map<String, String>): HttpStatusCode =
        withContext(Dispatchers.IO) {
            client.request("${baseUrl}/api/v1/devices/me/inventory/os") {
                method = HttpMethod.Post
                // Map<String, String> is serializable, so ContentNegotiation encodes it directly.
                setBody(payload)
            }.status
        }

    /**
     * Converts recursively: null, strings, numbers and booleans become JSON values, maps become
     * objects with keys taken from toString, and lists become arrays. Anything else becomes its
     * toString as a JSON string. Example: mapOf("n" to 3, "tags" to listOf("a", null), "s" to
     * setOf(1)) gives {"n":3,"tags":["a",null],"s":"[1]"}, because a Set is not a List.
     */
    private fun toJsonElement(value: Any?): JsonElement {
        return when (value) {
            null -> JsonNull
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Map<*, *> -> buildJsonObject {
                value.forEach { (k, v) ->
                    put(k.toString(), toJsonElement(v))
                }
            }
            is List<*> -> buildJsonArray {
                value.forEach { add(toJsonElement(it)) }
            }
            else -> JsonPrimitive(value.toString())
        }
    }

    /**
     * Wraps each event map as an object inside {"events":[...]}. For example, listOf(mapOf("type"
     * to "boot")) gives {"events":[{"type":"boot"}]}, and an empty list gives {"events":[]}.
     */
    private fun buildEventsBody(events: List<Map<String, Any>>): String {
        val eventsArray = buildJsonArray {
            events.forEach { m ->
                add(buildJsonObject {
                    m.forEach { (k, v) ->
                        put(k, toJsonElement(v))
                    }
                })
            }
        }
        val body = buildJsonObject {
            put("events", eventsArray)
        }
        return body.toString()
    }

    /**
     * Sends the same events envelope as postNetworkLogs; only the path differs.
     */
    suspend fun postSecurityLogs(events: List<Map<String, Any>>): HttpStatusCode =
        withContext(Dispatchers.IO) {
            client.request("${baseUrl}/api/v1/devices/me/security-log") {
                method = HttpMethod.Post
                setBody(buildEventsBody(events))
            }.status
        }

    suspend fun postNetworkLogs(events: List<Map<String, Any>>): HttpStatusCode =
        withContext(Dispatchers.IO) {
            client.request("${baseUrl}/api/v1/devices/me/network-log") {
                method = HttpMethod.Post
                setBody(buildEventsBody(events))
            }.status
        }

    suspend fun postJitAction(
        sessionId: String,
        action: String,
        details: Map<String, Any?> = emptyMap(),
    ): HttpStatusCode =
        withContext(Dispatchers.IO) {
            // Builds {"session_id":…, "action":…, "details":{…}}; null detail values become JSON
            // null, and an empty map sends "details":{}.
            val obj = buildJsonObject {
                put("session_id", JsonPrimitive(sessionId))
                put("action", JsonPrimitive(action))
                put("details", buildJsonObject {
                    details.forEach { (k, v) ->
                        put(k, toJsonElement(v))
                    }
                })
            }
            val body = obj.toString()
            client.request("${baseUrl}/api/v1/devices/me/jit-admin/action") {
                method = HttpMethod.Post
                setBody(body)
            }.status
        }

    /**
     * The PIN goes in the request body, and only the status code comes back, so acceptance is read
     * from that code alone.
     */
    suspend fun verifyAdminPin(pin: String): Int =
        withContext(Dispatchers.IO) {
            val resp = client.request("${baseUrl}/api/v1/devices/me/pin-verify") {
                method = HttpMethod.Post
                setBody(VerifyAdminPinRequest(pin))
            }
            resp.status.value
        }

    suspend fun reportAttestation(report: AttestationReport): HttpStatusCode =
        withContext(Dispatchers.IO) {
            client.request("${baseUrl}/api/v1/devices/me/attestation") {
                method = HttpMethod.Post
                setBody(report)
            }.status
        }

    suspend fun reportSimChange(
        imsi: String,
        iccid: String,
        operator: String,
    ): HttpStatusCode =
        withContext(Dispatchers.IO) {
            client.request("${baseUrl}/api/v1/devices/me/sim-change") {
                method = HttpMethod.Post
                setBody(SimChangeReport(imsi, iccid, operator))
            }.status
        }

    suspend fun remoteAssistPending(): RemoteAssistPendingList =
        withContext(Dispatchers.IO) {
            val resp: HttpResponse = client.get("${baseUrl}/api/v1/devices/me/remote-assist/pending")
            // The body is decoded whatever the status, so a reply that isn't a
            // RemoteAssistPendingList makes the call throw.
            json.decodeFromString<RemoteAssistPendingList>(resp.bodyAsText())
        }

    suspend fun remoteAssistAck(
        sessionId: String,
        accept: Boolean,
        reason: String? = null,
    ): HttpStatusCode =
        withContext(Dispatchers.IO) {
            // sessionId is inserted into the path as is; a null reason is left out of the body
            // because explicitNulls is off.
            client.request("${baseUrl}/api/v1/devices/me/remote-assist/$sessionId/ack") {
                method = HttpMethod.Post
                setBody(RemoteAssistAckRequest(accept, reason))
            }.status
        }

    suspend fun remoteAssistSignal(
        sessionId: String,
        kind: String,
        body: String,
    ): HttpStatusCode =
        withContext(Dispatchers.IO) {
            client.request("${baseUrl}/api/v1/devices/me/remote-assist/$sessionId/signal") {
                method = HttpMethod.Post
                setBody(RemoteAssistSignalRequest(kind, body))
            }.status
        }

    suspend fun remoteAssistSignals(sessionId: String, afterId: Long): List<RemoteAssistSignalMessage> =
        withContext(Dispatchers.IO) {
            // afterId goes in the after query parameter, and the reply must be a bare JSON array
            // of messages.
            val resp: HttpResponse = client.get("${baseUrl}/api/v1/devices/me/remote-assist/$sessionId/signals?after=$afterId")
            json.decodeFromString<List<RemoteAssistSignalMessage>>(resp.bodyAsText())
        }

    /**
     * Shuts the shared client, so call it only after the last request.
     */
    @Throws(IOException::class)
    fun close() = client.close()
}
