package ru.privador.dpc.browser

import android.app.Application
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.privador.core.models.BrowserBookmark
import ru.privador.core.models.BrowserPolicy
import ru.privador.host.HostTestApp

@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class)
class ManagedBrowserTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun webViewOf(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webViewOf(v.getChildAt(it)) }
        else -> null
    }

    private fun ActivityScenario<ManagedBrowserActivity>.webView(): WebView {
        compose.waitForIdle()
        var web: WebView? = null
        onActivity { web = webViewOf(it.window.decorView) }
        return web!!
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun cachedPolicyOpensHomeFiltersDomainsAndShowsBookmarks() {
        ManagedBrowserActivity.cachePolicy(app, BrowserPolicy(
            homeUrl = "https://portal.privador-mdm.ru/",
            allowedDomains = listOf("privador-mdm.ru"),
            bookmarks = listOf(BrowserBookmark("Docs", "https://docs.privador-mdm.ru/start")),
        ))
        ActivityScenario.launch(ManagedBrowserActivity::class.java).use { sc ->
            val wv = sc.webView()
            assertEquals("https://portal.privador-mdm.ru/", shadowOf(wv).lastLoadedUrl)

            val filter = shadowOf(wv).webViewClient as ManagedBrowserActivity.DomainFilterClient
            assertFalse(filter.shouldOverrideUrlLoading(wv, request("https://docs.privador-mdm.ru/a")))
            assertNull(filter.shouldInterceptRequest(wv, request("https://cdn.privador-mdm.ru/app.js")))
            assertTrue(filter.shouldOverrideUrlLoading(wv, request("https://example.com/")))
            assertTrue(filter.shouldOverrideUrlLoading(wv, request("https://evilprivador-mdm.ru/")))
            assertTrue(filter.shouldOverrideUrlLoading(wv, request("http://portal.privador-mdm.ru/")))
            assertEquals(403, filter.shouldInterceptRequest(wv, request("https://tracker.example/t.js"))!!.statusCode)

            compose.onNodeWithText("Docs \u2014 https://docs.privador-mdm.ru/start").performClick()
            assertEquals("https://docs.privador-mdm.ru/start", shadowOf(wv).lastLoadedUrl)
            compose.onNodeWithText("Скрыть закладки").performClick()
            compose.onNodeWithText("Docs", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun withoutPolicyUsesDefaults() {
        ActivityScenario.launch(ManagedBrowserActivity::class.java).use { sc ->
            val wv = sc.webView()
            assertEquals(BrowserPolicy().homeUrl, shadowOf(wv).lastLoadedUrl)
            assertFalse(wv.settings.javaScriptEnabled)
            // The default allow-list is empty: nothing passes.
            val filter = shadowOf(wv).webViewClient as ManagedBrowserActivity.DomainFilterClient
            assertTrue(filter.shouldOverrideUrlLoading(wv, request("https://portal.privador-mdm.ru/")))
            compose.onNodeWithText("\u2014", substring = true).assertDoesNotExist()
        }
    }
}
