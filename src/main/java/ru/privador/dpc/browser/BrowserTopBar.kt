/*
 * Builds a composable lambda for a centered top app bar titled Browser, filling its navigation and
 * action slots from helpers that share the WebView holder.
 */
package ru.privador.dpc.browser

import android.webkit.WebView
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The opt-in is needed because CenterAlignedTopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun BrowserTopBar(
    webViewRef: MutableState<WebView?>,
    showBookmarks: MutableState<Boolean>
): @Composable () -> Unit = {
        CenterAlignedTopAppBar(
            title = { Text(text = "Browser") },
            navigationIcon = BrowserBackButton(webViewRef),
            actions = BrowserTopBarActions(webViewRef, showBookmarks),
        )
}
