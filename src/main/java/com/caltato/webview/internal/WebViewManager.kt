/*
 * Holds, in one singleton, the open fragment, the host's scheme list and its callback. showUrl and
 * showHtmlString each pack a load type and the URL or HTML into a Bundle and hand it to show,
 * which stores the scheme list and callback, adds the configuration, and creates the fragment and
 * inits it with the activity. Events reach the host through raiseCallback, which does nothing
 * until show has stored a callback; closeProcess drops the fragment reference, then raises CLOSE
 * with the given error.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.os.Bundle
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration

/**
 * The start that the host calls: opens the WebView and hands its events back.
 */
object WebViewManager {
    /** The open WebView, or null if none is open. */
    var webViewFragment: WebViewFragment? = null
        private set
    internal var schemeList: List<String>? = null
        private set
    private var callback: ((GpmWebViewCallbackType, String?, String?) -> Unit)? = null

    fun showUrl(activity: Activity, url: String, configuration: GpmWebViewConfiguration,
                schemeList: List<String>?, callback: (GpmWebViewCallbackType, String?, String?) -> Unit) {
        show(activity, configuration, schemeList, callback, Bundle().apply {
            putString(WebViewFragment.BUNDLE_KEY_LOAD_TYPE, WebViewLoadType.URL.value)
            putString(WebViewFragment.BUNDLE_KEY_URL, url)
        })
    }

    fun showHtmlString(activity: Activity, htmlString: String, configuration: GpmWebViewConfiguration,
                       schemeList: List<String>?, callback: (GpmWebViewCallbackType, String?, String?) -> Unit) {
        show(activity, configuration, schemeList, callback, Bundle().apply {
            putString(WebViewFragment.BUNDLE_KEY_LOAD_TYPE, WebViewLoadType.HTML_STRING.value)
            putString(WebViewFragment.BUNDLE_KEY_HTML_STRING, htmlString)
        })
    }

    private fun show(activity: Activity, configuration: GpmWebViewConfiguration, schemeList: List<String>?,
                     callback: (GpmWebViewCallbackType, String?, String?) -> Unit, bundle: Bundle) {
        // Set before the fragment is created so that scheme checks during its init see this list;
        // any earlier list and callback are replaced.
        this.schemeList = schemeList
        this.callback = callback
        bundle.putSerializable(WebViewFragment.BUNDLE_KEY_CONFIGURATION, configuration)
        webViewFragment = WebViewFragment().also { it.init(activity, bundle) }
    }

    fun raiseCallback(type: GpmWebViewCallbackType, data: String?, error: String?) {
        callback?.invoke(type, data, error)
    }

    fun closeProcess(error: String?) {
        webViewFragment = null
        raiseCallback(GpmWebViewCallbackType.CLOSE, null, error)
    }
}
