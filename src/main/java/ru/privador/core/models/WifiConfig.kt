/*
 * Serializable Wi-Fi settings in which every field is optional and defaults to null when absent.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class WifiConfig(
    val ssid: String? = null,
    val security: String? = null,
    val password: String? = null
)
