/*
 * Holds a browser policy and two mutable states, and passes them to one of two builders chosen by
 * kind. Kind 0 treats the argument as an Android Context and returns whatever createWebView
 * returns. Any other kind treats the argument as a LazyListScope and adds the bookmark entries.
 * Both builders receive the same three captured objects in the same order, followed by the invoke
 * argument.
 */
package ru.privador.dpc.browser;

import android.content.Context;

import androidx.compose.foundation.lazy.LazyListScope;
import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function1;

import ru.privador.core.models.BrowserPolicy;

/**
 * Builds policy-driven browser content: the WebView for a context, or the
 * bookmark list for a lazy list scope, depending on {@code kind}.
 */
public final class BrowserPolicyContentFactory implements Function1 {
    /**
     * kind is passed last but assigned first. currentUrl and webViewRef are both MutableState, so
     * swapping them at a call site compiles but hands each builder the wrong state.
     */
    public BrowserPolicyContentFactory(BrowserPolicy policy, MutableState currentUrl, MutableState webViewRef, int kind) {
        this.kind = kind;
        this.policy = policy;
        this.currentUrl = currentUrl;
        this.webViewRef = webViewRef;
    }
    @Override
    public Object invoke(Object p) {
        switch (kind) {
            case 0: {
                Context ctx = (Context) p;
                return ManagedBrowserActivity$BrowserUI$2.createWebView(
                        policy,
                        currentUrl,
                        webViewRef,
                        ctx
                );
            }
            default: {
                LazyListScope lazyListScope = (LazyListScope) p;
                return ManagedBrowserActivity$BrowserUI$2$1$1.populateBookmarks(
                        policy,
                        currentUrl,
                        webViewRef,
                        lazyListScope
                );
            }
        }
    }

    public final BrowserPolicy policy;
    public final MutableState currentUrl;
    public final MutableState webViewRef;
    public final int kind;
}
