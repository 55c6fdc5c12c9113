package ru.privador.core.vpn

/** Mutable peer builder used while parsing, exposed only as immutable [PeerSection]. */
internal class PeerBuilder(
    var publicKey: String? = null,
    var presharedKey: String? = null,
    var allowedIps: List<String> = emptyList(),
    var endpoint: String? = null,
    var persistentKeepalive: Int? = null,
) {
    fun build(): PeerSection = PeerSection(
        publicKey = publicKey,
        presharedKey = presharedKey,
        allowedIps = allowedIps,
        endpoint = endpoint,
        persistentKeepalive = persistentKeepalive,
    )
}
