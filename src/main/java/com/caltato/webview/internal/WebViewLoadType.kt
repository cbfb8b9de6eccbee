package com.caltato.webview.internal

/**
 * What the fragment loads: a URL or an HTML string.
 */
enum class WebViewLoadType(val value: String) {
    URL("url"),
    HTML_STRING("htmlString")
}
