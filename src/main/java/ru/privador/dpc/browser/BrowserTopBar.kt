package ru.privador.dpc.browser

import android.webkit.WebView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal fun BrowserTopBar(
    webViewRef: MutableState<WebView?>,
    showBookmarks: MutableState<Boolean>
): @Composable () -> Unit = {
        val navigationIcon: @Composable () -> Unit =
            BrowserBackButton(webViewRef)
        val actions: @Composable RowScope.() -> Unit =
            BrowserTopBarActions(webViewRef, showBookmarks)
        CenterAlignedTopAppBar(
            title = { Text(text = "Browser") },
            navigationIcon = navigationIcon,
            actions = actions,
        )
}
