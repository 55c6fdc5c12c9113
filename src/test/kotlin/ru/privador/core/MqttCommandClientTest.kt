package ru.privador.core

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.privador.core.models.CommandType
import ru.privador.core.mqtt.MqttCommandClient
import ru.privador.host.Backend
import ru.privador.host.Broker

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class MqttCommandClientTest {
    @Test fun receivesTheCommandOverTlsAndDropsBadPayloads() = runBlocking {
        Broker.start()
        val device = "dev-core-" + System.nanoTime()
        val client = MqttCommandClient(Backend.MQTT_URL, "ten-core", device) { Backend.DEVICE_TOKEN }
        client.connect()
        try {
            val first = async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { client.commands().first() } }
            delay(500)
            val topic = "tenant/ten-core/device/$device/cmd"
            Broker.publish(topic, "not json")
            Broker.publish(topic, """{"id":"x1","type":"self_destruct"}""")
            Broker.publish(topic, """{"id":"big","type":"lock","params":{"pad":"${"a".repeat(64 * 1024)}"}}""")
            Broker.publish("admin/ten-core/device/$device/jit", """{"id":"jit","type":"lock"}""")
            Broker.publish(topic, """{"id":"c7","type":"send_message","params":{"text":"Привет"}}""")
            val cmd = first.await()
            assertEquals("c7" to CommandType.SEND_MESSAGE, cmd.id to cmd.type)
            assertEquals("\"Привет\"", cmd.params["text"].toString())

            // A later collector on the same connection still gets the commands.
            val next = async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { client.commands().first() } }
            delay(500)
            Broker.publish(topic, """{"id":"c8","type":"lock"}""")
            assertEquals("c8", next.await().id)
        } finally {
            client.disconnect()
        }
    }
}
