@file:JvmName("WgConfigParserKt")

package ru.privador.core.vpn

/** Parse `addr/prefix`. Returns null for malformed input, negative prefix, or blank addr. */
fun parseCidr(token: String): Pair<String, Int>? {
    val parts = token.trim().split("/")
    if (parts.size != 2) return null
    val addr = parts[0].trim()
    val prefix = parts[1].trim().toIntOrNull() ?: return null
    if (addr.isBlank()) return null
    val max = if (addr.contains(":")) 128 else 32   // v6 if addr contains ':'
    if (prefix !in 0..max) return null
    return Pair(addr, prefix)
}
