/*
 * Serializable signal message whose snake_case property names are its serialized keys; created_at
 * may be absent.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class RemoteAssistSignalMessage(
    val id: Long,
    val session_id: String,
    val kind: String,
    val from_role: String,
    val body: String,
    val created_at: String? = null,
)
