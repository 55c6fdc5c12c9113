/*
 * Describes one command as kotlinx-serialized data, with its type and JSON-valued parameters.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Absent fields decode to an empty params map or null.
 */
@Serializable
data class Command(
    val id: String,
    val type: CommandType,
    val params: Map<String, JsonElement> = emptyMap(),
    val status: String? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
)
