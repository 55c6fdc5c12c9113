/*
 * Turns wg-quick text into a WgConfig in one pass, keeping the current section and current peer
 * builder as local state. Interface lines rebuild an immutable InterfaceSection through copy,
 * while each [Peer] header appends a new PeerBuilder that later key lines mutate. Builders become
 * PeerSection values only at the end. Keys and headers are compared in lowercase.
 */
package ru.privador.core.vpn

/**
 * Minimal, dependency-free parser for WireGuard wg-quick INI configs. Tolerant of
 * unknown keys and missing optional fields.
 */
object WgConfigParser {

    enum class Section { INTERFACE, PEER }

    fun parse(raw: String): WgConfig {
        var iface = InterfaceSection()
        val peers = mutableListOf<PeerBuilder>()
        var section: Section? = null
        var peerBuilder: PeerBuilder? = null

        raw.lineSequence().forEach { rawLine ->
            // Strip '#' comments; a base64 key never contains '#'.
            val line = rawLine.trim().substringBefore('#').trim()
            if (line.isEmpty()) return@forEach
            when {
                // Any other bracketed header sets section to null, so its keys are dropped until
                // the next known header.
                line.startsWith("[") && line.endsWith("]") -> when (line.lowercase()) {
                    "[interface]" -> section = Section.INTERFACE
                    "[peer]" -> {
                        section = Section.PEER
                        // The builder joins the list at once, so a [Peer] with no keys still
                        // yields an empty PeerSection.
                        peerBuilder = PeerBuilder().also { peers += it }
                    }
                    else -> section = null
                }
                else -> {
                    val eq = line.indexOf('=')
                    // Splits on the first '=' only, so base64 padding survives: "PublicKey = ab="
                    // gives key "publickey" and value "ab=". Lines with no key before the '=' are
                    // skipped.
                    if (eq <= 0) return@forEach
                    val key = line.substring(0, eq).trim().lowercase()
                    val value = line.substring(eq + 1).trim()
                    when (section) {
                        Section.INTERFACE -> iface = applyInterface(iface, key, value)
                        Section.PEER -> peerBuilder?.let { applyPeer(it, key, value) }
                        null -> Unit
                    }
                }
            }
        }
        return WgConfig(iface = iface, peers = peers.map { it.build() })
    }

    private fun applyInterface(s: InterfaceSection, key: String, value: String): InterfaceSection = when (key) {
        "privatekey" -> s.copy(privateKey = value)
        "address" -> s.copy(addresses = s.addresses + splitCsv(value))
        "dns" -> s.copy(dns = s.dns + splitCsv(value))
        "mtu" -> s.copy(mtu = value.toIntOrNull())
        "listenport" -> s.copy(listenPort = value.toIntOrNull())
        else -> s
    }

    private fun applyPeer(p: PeerBuilder, key: String, value: String) {
        when (key) {
            "publickey" -> p.publicKey = value
            "presharedkey" -> p.presharedKey = value
            "allowedips" -> p.allowedIps = p.allowedIps + splitCsv(value)
            "endpoint" -> p.endpoint = value
            "persistentkeepalive" -> p.persistentKeepalive = value.toIntOrNull()
            else -> Unit
        }
    }

    /**
     * Blank items are dropped, so "a, ,b" gives [a, b].
     */
    private fun splitCsv(s: String): List<String> =
        s.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
