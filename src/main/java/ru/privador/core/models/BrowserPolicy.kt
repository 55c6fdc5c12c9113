/*
 * Holds a browser restriction policy as an immutable value that kotlinx.serialization reads and
 * writes under snake_case keys, with the defaults below filling any key that is missing.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults lean restrictive: no domains are allowed, downloads are blocked and JavaScript is off,
 * while outbound clipboard is not blocked.
 */
@Serializable
data class BrowserPolicy(
    @SerialName("home_url") val homeUrl: String = "https://mdm-portal.example",
    @SerialName("allowed_domains") val allowedDomains: List<String> = emptyList(),
    @SerialName("allow_all_domains") val allowAllDomains: Boolean = false,
    @SerialName("bookmarks") val bookmarks: List<BrowserBookmark> = emptyList(),
    @SerialName("block_downloads") val blockDownloads: Boolean = true,
    @SerialName("block_clipboard_out") val blockClipboardOut: Boolean = false,
    @SerialName("force_default") val forceDefault: Boolean = false,
    @SerialName("allow_javascript") val allowJavascript: Boolean = false,
    /** Пусто — переопределение CSP не задано. */
    @SerialName("csp_override") val cspOverride: String = "",
) {
    /**
     * The empty companion lets companion extensions be called as BrowserPolicy.name without an
     * instance.
     */
    companion object
}
