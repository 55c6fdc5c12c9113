/*
 * Serializable per-app VPN settings: an app list under the "allowed_apps" key, plus a lockdown
 * flag.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing lockdown field becomes true and a missing allowed_apps becomes an empty
 * list.
 */
@Serializable
data class PerAppVpnConfig(
    @SerialName("allowed_apps") val allowedApps: List<String> = emptyList(),
    val lockdown: Boolean = true
)
