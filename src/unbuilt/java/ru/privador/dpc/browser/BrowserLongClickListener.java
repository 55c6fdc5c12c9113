package ru.privador.dpc.browser;

import android.view.View;

/**
 * Forwards WebView long clicks to the browser UI.
 */
public final class BrowserLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View view) {
        return ManagedBrowserActivity$BrowserUI$2.consumeLongClick(view);
    }
}
