/*
 * Serializable redeem payload carrying a code, an enroll token under "enroll_token", and device
 * details as string pairs.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Code and enrollToken have no defaults, so decoding fails without them; device falls back to an
 * empty map.
 */
@Serializable
data class RedeemRequest(
    val code: String,
    @SerialName("enroll_token") val enrollToken: String,
    val device: Map<String, String> = emptyMap()
)
