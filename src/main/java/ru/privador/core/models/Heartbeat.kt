/*
 * Serializable heartbeat payload; battery and location default to null when missing from input.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class Heartbeat(
    val battery: Int? = null,
    val location: GeoLocation? = null,
)
