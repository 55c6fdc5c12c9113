/*
 * Parsed interface values: unset scalars stay null and list fields start empty.
 */
package ru.privador.core.vpn

data class InterfaceSection(
    val privateKey: String? = null,
    val addresses: List<String> = emptyList(),
    val dns: List<String> = emptyList(),
    val mtu: Int? = null,
    val listenPort: Int? = null,
)
