package ru.privador.core.models

import kotlinx.serialization.Serializable

/**
 * Геолокация устройства
 */
@Serializable
data class GeoLocation(
    val lat: Double,
    val lon: Double,
    val accuracy: Float? = null,
    val timestamp: Long? = null
)
