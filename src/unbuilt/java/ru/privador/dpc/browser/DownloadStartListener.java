/*
 * Passes every WebView download request to a static handler of the browser UI, with the URL, user
 * agent, content disposition, MIME type and content length unchanged and in the same order.
 */
package ru.privador.dpc.browser;

import android.webkit.DownloadListener;

/**
 * Forwards WebView download requests to the browser UI.
 */
public final class DownloadStartListener implements DownloadListener {
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        ManagedBrowserActivity$BrowserUI$2.onDownloadStart(
                url, userAgent, contentDisposition, mimeType, contentLength);
    }
}
