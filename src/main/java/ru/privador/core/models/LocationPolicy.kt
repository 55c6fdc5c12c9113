/*
 * Serializable location settings read from snake_case keys.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults below; mode is unchecked text.
 */
@Serializable
data class LocationPolicy(
    val mode: String = "high_accuracy",
    @SerialName("disallow_disable") val disallowDisable: Boolean = true,
    @SerialName("disallow_share") val disallowShare: Boolean = false,
)
