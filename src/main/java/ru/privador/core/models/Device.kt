/*
 * Describes one device as kotlinx.serialization maps it to and from JSON, with snake_case keys
 * bound to camelCase properties.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and status have no default, so decoding fails when either key is missing; every other
 * field falls back to null.
 */
@Serializable
data class Device(
    val id: String,
    val serial: String? = null,
    val imei: String? = null,
    val model: String? = null,
    val manufacturer: String? = null,
    @SerialName("os_version") val osVersion: String? = null,
    @SerialName("owner_label") val ownerLabel: String? = null,
    val status: String,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    @SerialName("last_battery") val lastBattery: Int? = null,
    val platform: String? = null,
)
