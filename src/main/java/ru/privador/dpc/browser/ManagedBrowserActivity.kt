/*
 * Runs a WebView browser whose navigation and every intercepted request are limited to HTTPS hosts
 * allowed by a BrowserPolicy. The policy is read once in onCreate from SharedPreferences JSON,
 * which cachePolicy writes under the same file name and key. DomainFilterClient applies one host
 * check both when navigation is decided and when resources are fetched. When JavaScript is
 * allowed, it also inserts a CSP meta tag into pages that lack one.
 */
package ru.privador.dpc.browser

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.io.ByteArrayInputStream
import kotlinx.serialization.json.Json
import ru.privador.core.models.BrowserPolicy
import ru.privador.dpc.PrivadorDpcApp

/**
 * Managed Browser Activity — WebView с фильтром доменов и Material 3 toolbar.
 */
class ManagedBrowserActivity : ComponentActivity() {

    private val app by lazy { applicationContext as PrivadorDpcApp }
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode instead of falling back to
     * defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Если сохранённой policy нет, показывается BrowserUI с defaults.
        val policy = loadBrowserPolicy()

        setContent {
            MaterialTheme(content = BrowserScreen(this@ManagedBrowserActivity, policy))
        }
    }

    @Composable
    fun BrowserUI(policy: BrowserPolicy) {
        // These states survive recomposition; webViewRef stays null until something stores the
        // created WebView, so users must handle null.
        val currentUrl = remember { mutableStateOf(policy.homeUrl) }
        // The bookmarks panel starts open only when the policy has at least one bookmark.
        val showBookmarks = remember { mutableStateOf(policy.bookmarks.isNotEmpty()) }
        val webViewRef = remember { mutableStateOf<WebView?>(null) }

        Scaffold(
            topBar = BrowserTopBar(webViewRef, showBookmarks),
            content = BrowserContent(policy, showBookmarks, currentUrl, webViewRef),
        )
    }

    class DomainFilterClient(
        private val policy: BrowserPolicy,
    ) : WebViewClient() {

        /**
         * Every host check goes through this one function, so navigation and subresource blocking
         * cannot disagree.
         */
        private fun isAllowed(uri: Uri): Boolean {
            if (uri.scheme?.lowercase() != "https") return false
            // allowAllDomains is checked before the list, so it wins even over an empty
            // allowedDomains; otherwise an empty list blocks every host.
            if (policy.allowAllDomains) return true
            if (policy.allowedDomains.isEmpty()) return false
            val host = uri.host?.lowercase() ?: return false
            // The leading dot makes matching label-based: with "example.org" allowed,
            // "mail.example.org" passes but "badexample.org" does not.
            return policy.allowedDomains.any { host == it.lowercase() || host.endsWith(".${it.lowercase()}") }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?,
        ): Boolean {
            // Returning true cancels the navigation and false lets WebView load it; a missing URL
            // is let through.
            val uri = request?.url ?: return false
            if (uri.scheme?.lowercase() != "https") return true // block non-HTTPS
            return !isAllowed(uri)
        }

        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?,
        ): WebResourceResponse? {
            val uri = request?.url ?: return super.shouldInterceptRequest(view, request)
            if (!isAllowed(uri)) {
                // A denied request gets an empty 403 body instead of reaching the network, which
                // also covers images, scripts and frames.
                return WebResourceResponse(
                    "text/plain", "utf-8", 403, "Forbidden",
                    emptyMap(),
                    ByteArrayInputStream(ByteArray(0)),
                )
            }
            return super.shouldInterceptRequest(view, request)
        }

        // Вставка CSP meta-тега, если страница его не задала.
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // The insertion script is skipped when the policy disallows JavaScript.
            if (!policy.allowJavascript) return
            // A blank or whitespace-only override selects DEFAULT_CSP.
            val csp = policy.cspOverride.ifBlank { DEFAULT_CSP }
            // Backslashes are escaped before quotes so the added escapes are not doubled, keeping
            // the CSP inside the JS string literal. An existing page CSP meta tag is left
            // untouched.
            view?.evaluateJavascript(
                "(function(){if (document.head && !document.querySelector('meta[http-equiv=\"Content-Security-Policy\"]')) {" +
                    "var m = document.createElement('meta');" +
                    "m.setAttribute('http-equiv', 'Content-Security-Policy');" +
                    "m.setAttribute('content', \"${csp.replace("\\", "\\\\").replace("\"", "\\\"")}\");" +
                    "document.head.insertBefore(m, document.head.firstChild);" +
                "}})();",
                null,
            )
        }

        companion object {
            private const val DEFAULT_CSP =
                "default-src 'self' https:; " +
                "script-src 'self' 'unsafe-inline' 'unsafe-eval' https:; " +
                "style-src 'self' 'unsafe-inline' https:; " +
                "img-src 'self' data: https:; " +
                "connect-src 'self' https:; " +
                "frame-ancestors 'none'; " +
                "object-src 'none';"
        }
    }

    private fun loadBrowserPolicy(): BrowserPolicy {
        // Policy из SharedPreferences; при отсутствии или ошибке разбора — policy по умолчанию.
        val prefs = getSharedPreferences("privador_browser", MODE_PRIVATE)
        val cached = prefs.getString("policy_json", null) ?: return BrowserPolicy()
        return runCatching { json.decodeFromString(BrowserPolicy.serializer(), cached) }.getOrElse { BrowserPolicy() }
    }

    companion object {
        /** Сохранение политики в SharedPreferences. */
        fun cachePolicy(context: Context, policy: BrowserPolicy) {
            val json = Json {
                ignoreUnknownKeys = true
            }
            // The file name and key must match loadBrowserPolicy; apply() writes asynchronously,
            // so an immediate read in the same process still sees the new value.
            context.getSharedPreferences("privador_browser", Context.MODE_PRIVATE)
                .edit()
                .putString("policy_json", json.encodeToString(BrowserPolicy.serializer(), policy))
                .apply()
        }
    }
}
