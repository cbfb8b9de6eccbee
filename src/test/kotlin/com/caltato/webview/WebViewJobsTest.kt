package com.caltato.webview

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallbackType.CLOSE
import com.caltato.webview.GpmWebViewCallbackType.OPEN
import com.caltato.webview.internal.WebViewFragment
import com.caltato.webview.internal.WebViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The jobs of the web view, each run the way the host starts it: a plain Activity and WebViewManager.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    private val events = mutableListOf<Pair<GpmWebViewCallbackType, String?>>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun open(configuration: GpmWebViewConfiguration = GpmWebViewConfiguration(),
                     schemes: List<String>? = null): WebViewFragment {
        WebViewManager.showUrl(activity, URL, configuration, schemes) { type, data, _ -> events.add(type to data) }
        ShadowLooper.idleMainLooper()
        return WebViewManager.webViewFragment!!
    }

    private fun <T : View> find(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        find<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun showUrlOpensTheConfiguredPageOverTheActivityAndClosesWithCallbacks() {
        CookieManager.getInstance().setCookie(URL, "session=1")
        val fragment = open(GpmWebViewConfiguration().apply {
            title = "Fixed"
            userAgentString = "TestAgent"
            backgroundColor = Color.BLACK
            navigationBarColor = Color.BLUE
            isForwardButtonVisible = false
            isClearCookie = true
            isClearCache = true
        })

        assertSame(fragment, activity.fragmentManager.findFragmentByTag(WebViewFragment.TAG))
        val webView = find<WebView>(R.id.webview)
        assertEquals(URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals("TestAgent", webView.settings.userAgentString)
        assertEquals(Color.BLACK, shadowOf(webView).backgroundColor)
        assertEquals(Color.BLUE, (find<View>(R.id.navigation_bar).background as ColorDrawable).color)
        assertEquals(View.VISIBLE, find<View>(R.id.back_button).visibility)
        assertEquals(View.GONE, find<View>(R.id.forward_button).visibility)
        assertEquals("Fixed", find<TextView>(R.id.title_view).text.toString())
        assertNull(CookieManager.getInstance().getCookie(URL))
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertEquals(listOf(OPEN to null), events)

        click(R.id.close_button)
        assertNull(activity.findViewById(R.id.webview))
        assertNull(activity.fragmentManager.findFragmentByTag(WebViewFragment.TAG))
        assertFalse(fragment.isActive())
        assertEquals(listOf(OPEN to null, CLOSE to null), events)
    }

    companion object {
        const val URL = "https://example.com/start"
    }
}
