package ru.privador.core.models

import kotlinx.serialization.Serializable

/**
 * Ожидающая сессия удалённой помощи.
 */
@Serializable
data class RemoteAssistPending(
    val session_id: String,
    val mode: String,
    val recording_enabled: Boolean = false,
    val turn: Map<String, String> = emptyMap(),
    val created_at: String? = null,
)
