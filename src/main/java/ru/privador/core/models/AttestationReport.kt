/*
 * Carries one attestation result for upload. With default Json settings, a quote or issues value
 * left at its empty default is omitted when encoded.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AttestationReport(
    val method: String,
    val status: String,
    val quote: JsonObject = JsonObject(emptyMap()),
    val issues: List<String> = emptyList(),
)
