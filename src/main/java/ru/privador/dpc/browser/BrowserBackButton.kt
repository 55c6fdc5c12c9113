/*
 * Returns a composable back-arrow button that moves the shared WebView one step back in its
 * history.
 */
package ru.privador.dpc.browser

import android.webkit.WebView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

fun BrowserBackButton(
    webViewRef: MutableState<WebView?>,
): @Composable () -> Unit = {
        val onClick = remember {
            {
                // The reference is read at click time, so the handler remembered once still acts
                // on whichever WebView the reference holds later.
                val webView = webViewRef.value
                // With no view or no history, the click does nothing.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack()
                }
            }
        }
        IconButton(onClick = onClick) {
            Icon(Icons.Default.ArrowBack, "Back")
        }
}
