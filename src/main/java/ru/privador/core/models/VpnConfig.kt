/*
 * Serializable VPN settings where every property has a default, so JSON lacking any key decodes to
 * null or false; SerialName maps snake_case keys to the camelCase properties.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VpnConfig(
    val type: String? = null,
    @SerialName("always_on") val alwaysOn: Boolean = false,
    val server: String? = null,
    val port: Int? = null,
    @SerialName("config_ref") val configRef: String? = null,
    @SerialName("raw_config") val rawConfig: String? = null,
    @SerialName("per_app_vpn") val perAppVpn: PerAppVpnConfig? = null,
) {
    /**
     * Prints all seven properties in declaration order, including rawConfig in full.
     */
    override fun toString(): String = "VpnConfig(type=$type, alwaysOn=$alwaysOn, server=$server, port=$port, configRef=$configRef, rawConfig=$rawConfig, perAppVpn=$perAppVpn)"
}
