/*
 * Runs one browser-screen action with a single captured object. Kinds 0 to 2 pass that object, as
 * a MutableState, to the back, reload and bookmark-toggle handlers. Any other kind treats it as
 * the ManagedBrowserActivity and returns the activity's application context.
 */
package ru.privador.dpc.browser;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function0;

import ru.privador.dpc.PrivadorDpcApp;

/**
 * No-argument action of the browser screen; {@code kind} selects the handler
 * that receives the captured value.
 */
public final class BrowserStateAction implements Function0 {
    public BrowserStateAction(Object context, int kind) {
        this.kind = kind;
        this.context = context;
    }
    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return ManagedBrowserActivity$BrowserUI$1$1.goBackHandler((MutableState) context);
            case 1:
                return ManagedBrowserActivity$BrowserUI$1$2.reloadHandler((MutableState) context);
            case 2:
                return ManagedBrowserActivity$BrowserUI$1$2.toggleBookmarksHandler((MutableState) context);
            // The cast to PrivadorDpcApp throws ClassCastException if the application object
            // belongs to another class, and the cast to ManagedBrowserActivity does the same for a
            // wrong captured object.
            default:
                return (PrivadorDpcApp) ((ManagedBrowserActivity) context).getApplicationContext();
        }
    }

    public final Object context;
    public final int kind;
}
