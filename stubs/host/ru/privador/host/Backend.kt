// Stand-in for the backend admin server (a server that commands devices, not rebuilt): HTTPS on loopback port
// 8443 (https://api.privador-mdm.ru:8443 through the hosts file, certificate from the run-time CA in target/pki),
// serving the endpoints PrivadorApi calls from the mutable data below, recording every request, and serving
// Backend.files (e.g. APKs) on any of its names, such as https://cdn.privador-mdm.ru:8443/<path>.
package ru.privador.host

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Backend {
    const val PORT = 8443
    const val URL = "https://api.privador-mdm.ru:8443"
    const val MQTT_URL = "mqtts://mqtt.privador-mdm.ru:8883"
    const val DEVICE_ID = "dev-1"
    const val TENANT_ID = "ten-1"
    const val DEVICE_TOKEN = "devtok-1"

    class Recorded(val method: String, val path: String, val body: String, val authorization: String?)

    /** Enrollment code → enroll token that the redeem call must carry as its bearer token. */
    val enrollCodes = ConcurrentHashMap<String, String>()
    @Volatile var policiesJson = """{"policies":[]}"""
    /** null: no PIN set (verify answers 404). */
    @Volatile var adminPin: String? = null
    @Volatile var pendingCommandsJson = "[]"
    @Volatile var remoteAssistSessionsJson = """{"sessions":[]}"""
    val files = ConcurrentHashMap<String, ByteArray>()
    val requests = CopyOnWriteArrayList<Recorded>()
    private val signals = CopyOnWriteArrayList<Signal>()
    private var wrongPins = 0
    private var server: HttpsServer? = null

    private class Signal(val id: Long, val sessionId: String, val kind: String, val body: String)

    /** An operator's signalling message for the device (read by GET .../remote-assist/{id}/signals?after=). */
    fun addSignal(sessionId: String, kind: String, body: String) {
        synchronized(signals) { signals += Signal(signals.size + 1L, sessionId, kind, body) }
    }

    fun posted(pathSuffix: String): List<String> =
        requests.filter { it.method == "POST" && it.path.endsWith(pathSuffix) }.map { it.body }

    /** Waits for a POST whose path ends with [pathSuffix], running the main looper meanwhile when called on it. */
    fun awaitPost(pathSuffix: String, timeoutMs: Long): String? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            posted(pathSuffix).lastOrNull()?.let { return it }
            if (System.currentTimeMillis() > end) return null
            if (Looper.myLooper() == Looper.getMainLooper()) ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    fun reset() {
        enrollCodes.clear(); files.clear(); requests.clear(); signals.clear()
        policiesJson = """{"policies":[]}"""
        adminPin = null
        pendingCommandsJson = "[]"
        remoteAssistSessionsJson = """{"sessions":[]}"""
        synchronized(this) { wrongPins = 0 }
    }

    @Synchronized
    fun start() {
        if (server != null) return
        // A Backend of an earlier Robolectric sandbox (another class loader) still holds the port: stop it.
        (System.getProperties()[STOP_KEY] as? AutoCloseable)?.close()
        val pki = pkiDir()
        val ks = KeyStore.getInstance("PKCS12").apply { File(pki, "server.p12").inputStream().use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, PASS) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        val deadline = System.currentTimeMillis() + WAIT_MS // another JVM (another run) may hold the port a while
        var s: HttpsServer? = null
        while (s == null) {
            s = try { HttpsServer.create(InetSocketAddress("127.0.0.1", PORT), 0) } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                if (deadline - System.currentTimeMillis() > WAIT_MS - 600) System.err.println("Backend: port $PORT is busy (another run?), waiting")
                Thread.sleep(500); null
            }
        }
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        System.getProperties()[STOP_KEY] = AutoCloseable { s.stop(0) }
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val auth = ex.requestHeaders.getFirst("Authorization")
        val path = ex.requestURI.path
        requests += Recorded(ex.requestMethod, path, body, auth)
        val file = files[path.removePrefix("/")]
        if (ex.requestMethod == "GET" && file != null) return send(ex, 200, file)
        val (status, text) = try {
            answer(ex.requestMethod, path, ex.requestURI.query, body, auth, ex)
        } catch (e: Exception) {
            400 to """{"error":"${e.javaClass.simpleName}"}"""
        }
        if (text != null) ex.responseHeaders.add("Content-Type", "application/json")
        send(ex, status, text?.toByteArray() ?: ByteArray(0))
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    /** Status and JSON text (null: no body). */
    private fun answer(method: String, path: String, query: String?, body: String, auth: String?, ex: HttpExchange): Pair<Int, String?> {
        if (method == "POST" && path == "/api/v1/enrollments/redeem") {
            val req = Json.parseToJsonElement(body).jsonObject
            val token = enrollCodes[req["code"]?.jsonPrimitive?.content] ?: return 404 to """{"error":"enrollment code not found or expired"}"""
            if (auth != "Bearer $token") return unauthorized(ex)
            return 200 to buildJsonObject {
                put("device_id", DEVICE_ID); put("tenant_id", TENANT_ID)
                put("device_token", DEVICE_TOKEN); put("mqtt_broker", MQTT_URL)
            }.toString()
        }
        if (!path.startsWith("/api/v1/")) return 404 to """{"error":"not found"}"""
        if (auth != "Bearer $DEVICE_TOKEN") return unauthorized(ex)
        val me = path.removePrefix("/api/v1/devices/me/")
        return when {
            method == "GET" && me == "policies" -> 200 to policiesJson
            method == "GET" && me == "commands/pending" -> 200 to pendingCommandsJson
            method == "GET" && me == "remote-assist/pending" -> 200 to remoteAssistSessionsJson
            method == "GET" && me.matches(Regex("remote-assist/[^/]+/signals")) -> {
                val session = me.split("/")[1]
                val after = query?.split("&")?.firstOrNull { it.startsWith("after=") }?.substringAfter("=")?.toLong() ?: 0L
                200 to buildJsonArray {
                    signals.filter { it.sessionId == session && it.id > after }.forEach { s ->
                        add(buildJsonObject {
                            put("id", s.id); put("session_id", s.sessionId); put("kind", s.kind)
                            put("from_role", "operator"); put("body", s.body)
                        })
                    }
                }.toString()
            }
            method == "POST" && me == "pin-verify" -> verifyPin(Json.parseToJsonElement(body).jsonObject["pin"]?.jsonPrimitive?.content, ex)
            method == "POST" && (me in POSTS || me.matches(Regex("remote-assist/[^/]+/(ack|signal)")) ||
                path.matches(Regex("/api/v1/commands/[^/]+/ack"))) -> 204 to null
            else -> 404 to """{"error":"not found"}"""
        }
    }

    @Synchronized
    private fun verifyPin(pin: String?, ex: HttpExchange): Pair<Int, String?> {
        val expected = adminPin ?: return 404 to """{"error":"no pin set"}"""
        if (wrongPins >= MAX_WRONG_PINS) return 429 to """{"error":"too many attempts"}"""
        if (pin == expected) { wrongPins = 0; return 204 to null }
        wrongPins++
        // The 401 is about the PIN, not the bearer token, so it names another scheme than Bearer.
        ex.responseHeaders.add("WWW-Authenticate", "PIN")
        return 401 to """{"error":"wrong pin"}"""
    }

    private fun unauthorized(ex: HttpExchange): Pair<Int, String?> {
        ex.responseHeaders.add("WWW-Authenticate", "Bearer")
        return 401 to """{"error":"unauthorized"}"""
    }

    internal fun pkiDir(): File =
        System.getProperty("javax.net.ssl.trustStore")?.let { File(it).parentFile } ?: File("target/pki")

    private val POSTS = setOf(
        "consent", "heartbeat", "inventory", "inventory/apps", "inventory/os", "security-log", "network-log",
        "jit-admin/action", "attestation", "sim-change",
    )
    private const val MAX_WRONG_PINS = 5
    internal const val WAIT_MS = 900_000L
    private const val STOP_KEY = "privador.host.backend.stop"
    private val PASS = "changeit".toCharArray()
}
