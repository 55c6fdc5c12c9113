/*
 * Wraps a list of policies for serialization; if "policies" is absent, it decodes as an empty
 * list.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class PolicyEnvelope(
    val policies: List<Policy> = emptyList()
)
