package ru.privador.core.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Result of executing a command. */
@Serializable
data class CommandAck(
    val status: AckStatus,
    val result: Map<String, JsonElement> = emptyMap(),
    val error: String? = null,
)
