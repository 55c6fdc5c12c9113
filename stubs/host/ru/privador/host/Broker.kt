// Host part of tests and the start (not the app's code): runs the real MQTT broker, Debian's mosquitto, with
// stubs/mosquitto.conf (TLS listener on 127.0.0.1:8883, reached as mqtt.privador-mdm.ru through the hosts file)
// once per JVM, and publishes messages to it over TLS the way the admin server would.
package ru.privador.host

import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client
import java.io.File
import java.net.Socket

object Broker {
    const val PORT = 8883
    const val HOST = "mqtt.privador-mdm.ru"
    private const val STARTED_KEY = "privador.host.broker"
    private var client: Mqtt5BlockingClient? = null

    @Synchronized
    fun start() {
        // One mosquitto per JVM, shared by every Robolectric sandbox (each has its own copy of this object).
        if (System.getProperties()[STARTED_KEY] != null) return
        val pki = Backend.pkiDir().absoluteFile
        val pidFile = File(pki, "mosquitto.pid")
        // A broker left by a killed run in this tree.
        pidFile.takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull()?.let { pid ->
            ProcessHandle.of(pid).filter { it.info().command().orElse("").endsWith("mosquitto") }.ifPresent { it.destroy() }
        }
        val conf = File(pki, "mosquitto.conf")
        conf.writeText(File(pki.parentFile.parentFile, "stubs/mosquitto.conf").readText()
            .replace("@PKI@", pki.path).replace("@USER@", System.getProperty("user.name")))
        val deadline = System.currentTimeMillis() + Backend.WAIT_MS // another run may hold the port a while
        while (true) {
            if (listening()) System.err.println("Broker: port $PORT is busy (another run?), waiting")
            while (listening() && System.currentTimeMillis() < deadline) Thread.sleep(500)
            val process = ProcessBuilder("mosquitto", "-c", conf.path)
                .redirectErrorStream(true).redirectOutput(File(pki, "mosquitto.log")).start()
            pidFile.writeText(process.pid().toString())
            repeat(100) { if (!listening() && process.isAlive) Thread.sleep(100) }
            if (process.isAlive && listening()) {
                Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
                System.getProperties()[STARTED_KEY] = process
                return
            }
            process.destroy()
            check(System.currentTimeMillis() < deadline) { "mosquitto did not start: " + File(pki, "mosquitto.log").readText() }
        }
    }

    /** Publishes [payload] on [topic] (QoS 1), as the admin server does. */
    @Synchronized
    fun publish(topic: String, payload: String) {
        start()
        val c = client ?: Mqtt5Client.builder().identifier("host-publisher-" + System.nanoTime())
            .serverHost(HOST).serverPort(PORT).sslWithDefaultConfig().buildBlocking()
            .also { it.connect(); client = it }
        c.publishWith().topic(topic).qos(MqttQos.AT_LEAST_ONCE).payload(payload.toByteArray()).send()
    }

    private fun listening(): Boolean = runCatching { Socket("127.0.0.1", PORT).close() }.isSuccess
}
