/*
 * Describes a serializable VPN lockdown policy; omitted fields default to lockdown on and no
 * allowed packages.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VpnLockdownPolicy(
    val `package`: String,
    val lockdown: Boolean = true,
    @SerialName("allowed_packages")
    val allowedPackages: List<String> = emptyList()
)
