package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Device inventory information
 */
@Serializable
data class Inventory(
    val serial: String? = null,
    val imei: String? = null,
    val model: String,
    val manufacturer: String,
    @SerialName("os_version") val osVersion: String,
    val attributes: JsonObject
)
