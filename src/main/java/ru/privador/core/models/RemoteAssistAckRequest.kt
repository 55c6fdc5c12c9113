package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteAssistAckRequest(
    @SerialName("accept") val accept: Boolean,
    @SerialName("reason") val reason: String? = null,
)
