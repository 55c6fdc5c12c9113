package ru.privador.core.mqtt

import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory

/**
 * Trust for the MQTT TLS connection. No pins or CA ship with the app, so it
 * trusts the platform's CAs.
 */
object MqttPinningTls {
    val factory: TrustManagerFactory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(null as KeyStore?)
        }
}
