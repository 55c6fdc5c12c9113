/*
 * Pairs a bookmark title with its URL as a serializable value.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

@Serializable
data class BrowserBookmark(
    val title: String,
    val url: String,
)
