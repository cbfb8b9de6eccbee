/*
 * Holds the host's options for one web view: style and colours, browser settings, navigation bar
 * controls and popup placement; it is Serializable because WebViewManager puts it in the
 * fragment's Bundle.
 */
package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * GpmWebView configuration.
 */
class GpmWebViewConfiguration : Serializable {
    var style = GpmWebViewStyle.FULLSCREEN
    var orientation = 0
    var backgroundColor = Color.WHITE
    var isClearCookie = false
    var isClearCache = false
    var supportMultipleWindows = false
    var userAgentString: String? = null
    var addJavascript: String? = null

    var isNavigationBarVisible = true
    var navigationBarColor = Color.DKGRAY
    var title: String? = null
    var isBackButtonVisible = true
    var isForwardButtonVisible = true
    var isCloseButtonVisible = true
    var isBackButtonCloseCallbackUsed = false

    /**
     * The values after each has* flag are expected to apply only when that flag is true, as the
     * popup tests show with the defaults.
     */
    var hasPosition = false
    var positionX = 0
    var positionY = 0

    var hasSize = false
    var sizeWidth = 0
    var sizeHeight = 0

    var hasMargins = false
    var marginsLeft = 0
    var marginsTop = 0
    var marginsRight = 0
    var marginsBottom = 0
}
