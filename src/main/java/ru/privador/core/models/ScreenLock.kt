package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Настройки блокировки экрана.
 */
@Serializable
data class ScreenLock(
    @SerialName("timeout_seconds")
    val timeoutSeconds: Int = 0,
    @SerialName("require_unlock_credentials")
    val requireUnlockCredentials: Boolean = false,
)
