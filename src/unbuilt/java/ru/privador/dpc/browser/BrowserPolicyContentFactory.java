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
    public BrowserPolicyContentFactory(BrowserPolicy context, MutableState prefill, MutableState contract, int kind) {
        this.kind = kind;
        this.context = context;
        this.prefill = prefill;
        this.contract = contract;
    }
    @Override
    public Object invoke(Object p) {
        switch (kind) {
            case 0: {
                Context ctx = (Context) p;
                return ManagedBrowserActivity$BrowserUI$2.createWebView(
                        context,
                        prefill,
                        contract,
                        ctx
                );
            }
            default: {
                LazyListScope lazyListScope = (LazyListScope) p;
                return ManagedBrowserActivity$BrowserUI$2$1$1.populateBookmarks(
                        context,
                        prefill,
                        contract,
                        lazyListScope
                );
            }
        }
    }

    public final BrowserPolicy context;
    public final MutableState prefill;
    public final MutableState contract;
    public final int kind;
}
