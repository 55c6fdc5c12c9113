/*
 * Serializable request body holding one admin PIN, which toString prints as given.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class VerifyAdminPinRequest(
    val pin: String
) {
    override fun toString(): String = "VerifyAdminPinRequest(pin=$pin)"
}
