package com.caltato.webview

/**
 * How the WebView is laid over the activity.
 */
enum class GpmWebViewStyle {
    FULLSCREEN,
    POPUP
}
