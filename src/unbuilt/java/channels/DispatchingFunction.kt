/*
 * Selects a one-argument operation by the integer type fixed at construction, so one class can
 * serve as many different functions.
 */
package channels

import kotlinx.serialization.json.JsonBuilder
import logging.LogConfig
import ru.privador.core.api.PrivadorApi
import ru.privador.core.mqtt.MqttCommandClient
import ru.privador.dpc.command.CommandHandler
import ru.privador.dpc.policy.PolicySnapshot
import ru.privador.dpc.policy.failureItemKey
import ru.privador.dpc.remoteassist.RemoteAssistService
import ru.privador.dpc.remoteassist.SignalingClient
import text.toCaseInsensitiveKey

public class DispatchingFunction(public val type: Int) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        // Each branch casts p1 to the type it expects, so a wrong argument fails with
        // ClassCastException; for example type 2 given an Int throws.
        return when(type) {
            1  -> (p1 as CaseInsensitiveKey).content
            2  -> (p1 as String).toCaseInsensitiveKey()
            3  -> PrivadorApi.configureJson(p1 as JsonBuilder)
            4  -> PrivadorApi.configureLogging(p1 as LogConfig)
            5  -> MqttCommandClient.configureJson(p1 as JsonBuilder)
            6  -> CommandHandler.configureJson(p1 as JsonBuilder)
            7  -> failureItemKey(p1 as String)
            8  -> PolicySnapshot.configureJson(p1 as JsonBuilder)
            9  -> RemoteAssistService.configureJson(p1 as JsonBuilder)
            10 -> SignalingClient.configureJson(p1 as JsonBuilder)
            0 -> {
                // Type 0 rebuilds a map entry, keeping its value and converting its String key
                // with toCaseInsensitiveKey.
                val (key, value) = p1 as Map.Entry<*, *>
                return MapEntry((key as String).toCaseInsensitiveKey(), value)
            }
            else -> {
                // Any type outside 0 to 10 returns a Boolean telling whether the argument was
                // null.
                p1 == null
            }
        }
    }

}
