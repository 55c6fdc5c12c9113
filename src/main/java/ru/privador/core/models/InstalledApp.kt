package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents an installed app
 */
@Serializable
data class InstalledApp(
    @SerialName("package") val packageName: String,
    @SerialName("version_name") val versionName: String,
    @SerialName("version_code") val versionCode: Long,
    @SerialName("system") val isSystem: Boolean = false
)
