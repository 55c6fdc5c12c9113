package ru.privador.dpc.browser

import android.webkit.WebView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ManagedBrowserActivityBrowserUIClosure(
    private val webViewRef: MutableState<WebView?>,
    private val showBookmarks: MutableState<Boolean>
) : @Composable () -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        val navigationIcon: @Composable () -> Unit =
            ManagedBrowserActivityBrowserUIClosure1x1(this.webViewRef)
        val actions: @Composable RowScope.() -> Unit =
            ManagedBrowserActivityBrowserUIClosure1x2(this.webViewRef, this.showBookmarks)
        CenterAlignedTopAppBar(
            title = { Text(text = "Browser") },
            navigationIcon = navigationIcon,
            actions = actions,
        )
    }
}
