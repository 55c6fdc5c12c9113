/*
 * Builds the managed browser's page content as a composable that takes padding: an optional
 * bookmark strip above a WebView set up from BrowserPolicy. AndroidView's factory creates the
 * WebView, which loads the URL held in currentUrl and is then stored in webViewRef. BookmarkList
 * also receives currentUrl and webViewRef.
 */
package ru.privador.dpc.browser

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import ru.privador.core.models.BrowserPolicy

internal fun BrowserContent(

    policy: BrowserPolicy,

    showBookmarks: MutableState<Boolean>,

    currentUrl: MutableState<String>,

    webViewRef: MutableState<WebView?>

): @Composable (PaddingValues) -> Unit = { padding: PaddingValues ->

    @SuppressLint("SetJavaScriptEnabled")

    fun createWebView(ctx: Context): WebView = WebView(ctx).apply {

        layoutParams = ViewGroup.LayoutParams(

            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT

        )

        settings.apply {

            javaScriptEnabled = policy.allowJavascript

            // DOM storage follows the JavaScript flag, so turning JavaScript off also turns
            // storage off.
            domStorageEnabled = policy.allowJavascript

            allowFileAccess = false

            allowFileAccessFromFileURLs = false

            allowUniversalAccessFromFileURLs = false

            allowContentAccess = !policy.blockClipboardOut

            setGeolocationEnabled(false)

            setSupportMultipleWindows(false)

            javaScriptCanOpenWindowsAutomatically = false

            saveFormData = false

            savePassword = false

            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            useWideViewPort = true

            loadWithOverviewMode = true

        }

        // Cookies are accepted whatever the policy says, and CookieManager is process-wide, so
        // this affects every WebView in the app.
        CookieManager.getInstance().setAcceptCookie(true)

        // Page loads are filtered by DomainFilterClient using the same policy.
        webViewClient = ManagedBrowserActivity.DomainFilterClient(policy)

        webChromeClient = WebChromeClient()

        if (policy.blockDownloads) {

            // The listener ignores its arguments, so download requests lead to nothing.
            setDownloadListener { _, _, _, _, _ -> /* блокируется */ }

        }

        if (policy.blockClipboardOut) {

            // Swallowing long presses keeps text from being selected and copied out
            isLongClickable = false

            setOnLongClickListener { true }

        }

        // This code loads only the URL held when the view is created.
        loadUrl(currentUrl.value)

        // Storing the view lets BookmarkList, which also receives webViewRef, act on it later.
        webViewRef.value = this

    }

        Column(modifier = Modifier.fillMaxSize().padding(padding)) {

            // The strip appears only when it is toggled on and the policy lists at least one
            // bookmark.
            if (showBookmarks.value && policy.bookmarks.isNotEmpty()) {

                Surface(

                    color = MaterialTheme.colorScheme.surfaceVariant,

                    content = BookmarkList(policy, currentUrl, webViewRef)

                )

            }

            // Keying remember on policy keeps the same factory lambda across recompositions until
            // the policy changes.
            val factory = remember(policy) { { ctx: Context -> createWebView(ctx) } }

            AndroidView(

                factory = factory,

                modifier = Modifier.fillMaxSize()

            )

        }

}
