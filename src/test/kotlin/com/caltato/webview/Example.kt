package com.caltato.webview

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.caltato.webview.internal.WebViewManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The README's example, not a test: a host opens a page, prints what comes back and what the
 * screen shows, then presses the close button. Robolectric stands in for the app's activity
 * and its ShadowWebView for the browser engine.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val configuration = GpmWebViewConfiguration().apply { title = "Example" }
        WebViewManager.showUrl(activity, "https://example.com/", configuration, listOf("elite")) { type, data, error ->
            println("callback: $type data=$data error=$error")
        }
        ShadowLooper.idleMainLooper()

        val webView = activity.findViewById<WebView>(R.id.webview)
        println("title: ${activity.findViewById<TextView>(R.id.title_view).text}")
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")

        activity.findViewById<View>(R.id.close_button).performClick()
        ShadowLooper.idleMainLooper()
    }
}
