/*
 * Immutable values for one [Peer] block, built from a PeerBuilder after parsing.
 */
package ru.privador.core.vpn

data class PeerSection(
    val publicKey: String? = null,
    val presharedKey: String? = null,
    val allowedIps: List<String> = emptyList(),
    val endpoint: String? = null,
    val persistentKeepalive: Int? = null,
)
