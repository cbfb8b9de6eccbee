package com.caltato.webview.internal

import android.net.Uri
import android.webkit.WebView
import com.caltato.webview.GpmWebViewCallbackType

/**
 * Hands the URLs whose scheme the host listed back to the host.
 */
class WebViewListener {
    /**
     * @return true if the URL was handed to the host and must not be loaded
     */
    @Suppress("UNUSED_PARAMETER")
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val scheme = Uri.parse(url).scheme ?: return false
        if (WebViewManager.schemeList?.contains(scheme) == true) {
            WebViewManager.raiseCallback(GpmWebViewCallbackType.SCHEME_EVENT, url, null)
            return true
        }
        return false
    }
}
