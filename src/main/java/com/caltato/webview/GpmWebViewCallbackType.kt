package com.caltato.webview

/**
 * Events that the WebView raises to the host.
 */
enum class GpmWebViewCallbackType {
    OPEN,
    CLOSE,
    PAGE_STARTED,
    PAGE_LOAD,
    MULTI_WINDOW_OPEN,
    MULTI_WINDOW_CLOSE,
    BACK_BUTTON_CLOSE,
    GO_BACK,
    GO_FORWARD,
    SCHEME_EVENT
}
