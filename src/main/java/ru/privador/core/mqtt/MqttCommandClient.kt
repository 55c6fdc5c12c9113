package ru.privador.core.mqtt

import android.util.Log
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedListener
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client
import com.hivemq.client.mqtt.mqtt5.lifecycle.Mqtt5ClientDisconnectedContext
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import ru.privador.core.models.Command
import java.net.URI
import java.util.concurrent.ExecutionException

/**
 * Thin wrapper around the HiveMQ MQTT5 client:
 *  - persistent session (clean start disabled, session expiry interval 3600s);
 *  - QoS 1 subscriptions on `tenant/<tenant_id>/device/<device_id>/cmd` and
 *    `admin/<tenant_id>/device/<device_id>/jit`;
 *  - TLS with the trust manager factory provided by [MqttPinningTls].
 *
 * Auth uses the device-JWT from [tokenProvider] — `username = "device:<device_id>"`,
 * `password = JWT`.
 *
 * The class is a transport-only shim: callers maintain the connection
 * lifecycle (`connect()` / `disconnect()`) and consume the inbound publish
 * streams.
 */
public class MqttCommandClient(
    brokerUrl: String,
    private val tenantId: String,
    private val deviceId: String,
    private val tokenProvider: () -> String?,
) {

    private val json: Json = Json { ignoreUnknownKeys = true }

    private val cmdTopic: String =
        "tenant/$tenantId/device/$deviceId/cmd"
    private val jitTopic: String =
        "admin/$tenantId/device/$deviceId/jit"

    private val uri: URI = URI(brokerUrl)
    private var client: Mqtt5BlockingClient? = null

    /**
     * Connect to the broker. TLS trust comes from [MqttPinningTls]; the
     * device-JWT is sent in the MQTT CONNECT password field with
     * `username = "device:<device_id>"`. Throws [IllegalStateException]
     * when no token is available.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    public fun connect(): Mqtt5ConnAck {
        val token = tokenProvider()
            ?: error("no device JWT")
        // The client of an earlier attempt stops reconnecting before this one takes the identifier.
        disconnect()
        val client = Mqtt5Client.builder()
            .identifier(deviceId)
            .serverHost(uri.host)
            .serverPort(uri.port.takeIf { it > 0 } ?: 8883)
            .sslConfig()
                .trustManagerFactory(MqttPinningTls.factory)
            .applySslConfig()
            .automaticReconnectWithDefaultConfig()
            .addDisconnectedListener(LoggingDisconnectedListener())
            // Each automatic reconnect sends the token current then, not the one of this connect.
            .addDisconnectedListener { ctx ->
                val fresh = tokenProvider() ?: return@addDisconnectedListener
                (ctx as? Mqtt5ClientDisconnectedContext)?.reconnector?.connectWith()
                    ?.simpleAuth()?.username("device:" + deviceId)?.password(fresh.toByteArray(Charsets.UTF_8))
                    ?.applySimpleAuth()?.applyConnect()
            }
            .simpleAuth()
                .username("device:" + deviceId)
                .password(token.toByteArray(Charsets.UTF_8))
            .applySimpleAuth()
            .buildBlocking()
        this.client = client

        val ack = client.toAsync()
            .connectWith()
                .cleanStart(false)
                .sessionExpiryInterval(3600L)
            .send()
            .get()

        // QoS 1 subscriptions on the command and JIT topics.
        client.subscribeWith()
            .topicFilter(cmdTopic)
            .qos(MqttQos.AT_LEAST_ONCE)
            .send()
        client.subscribeWith()
            .topicFilter(jitTopic)
            .qos(MqttQos.AT_LEAST_ONCE)
            .send()

        return ack
    }

    public fun disconnect() {
        runCatching { client?.disconnect() }
        client = null
    }

    /**
     * Returns a flow of decoded [Command] payloads received on the device's
     * `cmd`-topic. Payloads longer than [MAX_PAYLOAD_CHARS] characters are
     * dropped; payloads that fail to decode are logged and skipped.
     */
    public fun commands(): Flow<Command> = callbackFlow<Command> {
        val c = client ?: error("not connected")
        c.toAsync().publishes(MqttGlobalPublishFilter.SUBSCRIBED) { publish: Mqtt5Publish ->
            handleCommandPublish(this@callbackFlow, publish)
        }
        // Subscribed again: an earlier collector's close unsubscribed the topic.
        c.toAsync().subscribeWith().topicFilter(cmdTopic).qos(MqttQos.AT_LEAST_ONCE).send()
        awaitClose { unsubscribeCommands(this, c) }
    }

    /**
     * Returns a flow of JSON objects received on the device's `jit`-topic.
     * Oversized payloads and payloads that are not JSON objects are skipped.
     */
    public fun jitEvents(): Flow<JsonObject> = callbackFlow<JsonObject> {
        val c = client ?: error("not connected")
        c.toAsync().publishes(MqttGlobalPublishFilter.SUBSCRIBED) { publish: Mqtt5Publish ->
            handleJitPublish(this@callbackFlow, publish)
        }
        // Subscribed again: an earlier collector's close unsubscribed the topic.
        c.toAsync().subscribeWith().topicFilter(jitTopic).qos(MqttQos.AT_LEAST_ONCE).send()
        awaitClose { unsubscribeJit(this, c) }
    }

    private fun handleCommandPublish(
        scope: kotlinx.coroutines.channels.ProducerScope<Command>,
        publish: Mqtt5Publish,
    ) {
        try {
            if (publish.getTopic().toString() != cmdTopic) return
            val body = publish.getPayloadAsBytes()
                .toString(Charsets.UTF_8)
            if (body.length > MAX_PAYLOAD_CHARS) return
            val cmd = json.decodeFromString(Command.serializer(), body)
            scope.trySend(cmd)
        } catch (t: kotlin.Throwable) {
            Log.w("MqttCommandClient", "bad payload: ${t.message}")
        }
    }

    private fun unsubscribeCommands(
        scope: kotlinx.coroutines.channels.ProducerScope<Command>,
        c: Mqtt5BlockingClient,
    ) {
        runCatching { c.toAsync().unsubscribeWith().topicFilter(cmdTopic).send().get() }
    }

    private fun handleJitPublish(
        scope: kotlinx.coroutines.channels.ProducerScope<JsonObject>,
        publish: Mqtt5Publish,
    ) {
        try {
            if (publish.getTopic().toString() != jitTopic) return
            val body = publish.getPayloadAsBytes().toString(Charsets.UTF_8)
            if (body.length > MAX_PAYLOAD_CHARS) return
            val obj = json.parseToJsonElement(body) as? JsonObject ?: return
            scope.trySend(obj)
        } catch (t: kotlin.Throwable) {
            Log.w("MqttCommandClient", "bad payload: ${t.message}")
        }
    }

    private fun unsubscribeJit(
        scope: kotlinx.coroutines.channels.ProducerScope<JsonObject>,
        c: Mqtt5BlockingClient,
    ) {
        runCatching { c.toAsync().unsubscribeWith().topicFilter(jitTopic).send().get() }
    }

    public class LoggingDisconnectedListener : MqttClientDisconnectedListener {
        override fun onDisconnected(context: MqttClientDisconnectedContext) {
            Log.w("MqttCommandClient", "disconnected: ${context.cause.message}; reconnect=${context.reconnector.isReconnect}")
        }
    }

    private companion object {
        /** Upper bound on the inbound payload length (in characters). */
        const val MAX_PAYLOAD_CHARS: Int = 64 * 1024
    }
}
