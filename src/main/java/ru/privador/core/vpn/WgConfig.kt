/*
 * Parse result: one interface section plus its peers in file order.
 */
package ru.privador.core.vpn

data class WgConfig(
    val iface: InterfaceSection,
    val peers: List<PeerSection>,
)
