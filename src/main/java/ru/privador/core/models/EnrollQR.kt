package ru.privador.core.models

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * JSON из QR-кода для энроллмента:
 * {"api": "...", "mqtt": "...", "token": "...", "code": "...", "role": "...", "owner_label": "..."}
 * server — алиас для api, enroll_token — алиас для token.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class EnrollQR(
    @JsonNames("api", "server")
    val api: String,
    val mqtt: String,
    @JsonNames("token", "enroll_token")
    val token: String,
    val code: String,
    val role: String? = null,
    @SerialName("owner_label")
    val ownerLabel: String? = null
)
