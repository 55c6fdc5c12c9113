/*
 * Serializable signal payload holding only a kind and a body string.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class RemoteAssistSignalRequest(
    val kind: String,
    val body: String,
)
