/*
 * Returns top-bar row content with a reload button for the shared WebView and a text button that
 * toggles the bookmarks flag. Both handlers read the shared state only when clicked, so
 * remembering them once stays correct after the state changes.
 */
package ru.privador.dpc.browser

import android.webkit.WebView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

fun BrowserTopBarActions(
    webViewRef: MutableState<WebView?>,
    showBookmarks: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
            // Перезагрузка текущего URL через WebView.reload()
            val reloadHandler = remember<() -> Unit> { { webViewRef.value?.reload() } }
            IconButton(onClick = reloadHandler) {
                Icon(Icons.Default.Refresh, "Refresh")
            }
            val toggleBookmarksHandler = remember { { showBookmarks.value = !showBookmarks.value } }
            TextButton(onClick = toggleBookmarksHandler) {
                // The label reads the flag during composition, so each toggle recomposes this
                // button with the other text.
                Text(
                    if (showBookmarks.value) "Скрыть закладки" else "Закладки"
                )
            }
}
