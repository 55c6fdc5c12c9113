/*
 * Builds a composable lambda that shows the policy's bookmarks as text buttons in a padded,
 * full-width scrolling column. Tapping a button writes that bookmark's URL into the shared URL
 * state and loads it in the held WebView. The function returns the lambda instead of being
 * composable itself, so callers can hand it to a content slot.
 */
package ru.privador.dpc.browser

import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privador.core.models.BrowserPolicy

internal fun BookmarkList(
    policy: BrowserPolicy,
    currentUrl: MutableState<String>,
    webViewRef: MutableState<WebView?>
): @Composable () -> Unit = {
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            // One button per bookmark, in list order; an empty bookmark list renders an empty
            // column.
            items(policy.bookmarks) { bookmark ->
                TextButton(onClick = {
                    // Remember the chosen bookmark and open it in the current WebView, if any
                    currentUrl.value = bookmark.url
                    webViewRef.value?.loadUrl(bookmark.url)
                }) {
                    // Shows title and URL separated by an em dash.
                    Text(text = "${bookmark.title} \u2014 ${bookmark.url}", fontSize = 12.sp)
                }
            }
        }
}
