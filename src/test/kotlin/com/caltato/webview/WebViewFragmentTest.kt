/*
 * Runs the web view under Robolectric the way a host starts it: each test opens it through
 * WebViewManager over a plain Activity, drives the shadow WebView, its clients, the buttons, the
 * back key or the fragment's methods, and checks layout params, shadow records and the callbacks
 * gathered in events. open has to come first in a test, since it idles the main looper and then
 * reads the fragment from WebViewManager; the finders look only at the activity the field holds.
 */
package com.caltato.webview

import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallbackType.BACK_BUTTON_CLOSE
import com.caltato.webview.GpmWebViewCallbackType.CLOSE
import com.caltato.webview.GpmWebViewCallbackType.GO_BACK
import com.caltato.webview.GpmWebViewCallbackType.GO_FORWARD
import com.caltato.webview.GpmWebViewCallbackType.MULTI_WINDOW_CLOSE
import com.caltato.webview.GpmWebViewCallbackType.MULTI_WINDOW_OPEN
import com.caltato.webview.GpmWebViewCallbackType.OPEN
import com.caltato.webview.GpmWebViewCallbackType.PAGE_LOAD
import com.caltato.webview.GpmWebViewCallbackType.PAGE_STARTED
import com.caltato.webview.GpmWebViewCallbackType.SCHEME_EVENT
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * What the web view does, each part run the way the host starts it: a plain Activity and WebViewManager.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewFragmentTest {
    /**
     * Keeps each callback's type and data; the error argument is dropped.
     */
    private val events = mutableListOf<Pair<GpmWebViewCallbackType, String?>>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Drains the main looper so the fragment's queued work has run, then returns the fragment
     * WebViewManager holds; the !! fails the test if none is open.
     */
    private fun open(configuration: GpmWebViewConfiguration = GpmWebViewConfiguration(),
                     schemes: List<String>? = null): WebViewFragment {
        WebViewManager.showUrl(activity, URL, configuration, schemes) { type, data, _ -> events.add(type to data) }
        ShadowLooper.idleMainLooper()
        return WebViewManager.webViewFragment!!
    }

    private fun <T : View> find(id: Int): T = activity.findViewById(id)

    private fun webView(): WebView = find(R.id.webview)

    private fun title() = find<TextView>(R.id.title_view).text.toString()

    /** The inflated layout that the fragment laid over the activity's content. */
    private fun shown(): View {
        // The last child of the content frame is the container laid over the activity's own views;
        // its first child is the inflated layout.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return (content.getChildAt(content.childCount - 1) as ViewGroup).getChildAt(0)
    }

    /**
     * Left margin, top margin, width and height, in the order the layout tests compare; the cast
     * assumes a FrameLayout parent.
     */
    private fun params() = (shown().layoutParams as FrameLayout.LayoutParams).let {
        listOf(it.leftMargin, it.topMargin, it.width, it.height)
    }

    private fun click(id: Int) {
        find<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Only a key-down event is sent, so the tests expect the view to act on it alone.
     */
    private fun pressBack() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        ShadowLooper.idleMainLooper()
    }

    /** The page goes on from URL to SECOND_URL, as the engine reports it. */
    private fun navigate(webView: WebView) {
        // Two entries leave one step back and none forward; the page-load callbacks reach the host
        // as PAGE_STARTED and PAGE_LOAD for SECOND_URL.
        shadowOf(webView).pushEntryToHistory(URL)
        shadowOf(webView).pushEntryToHistory(SECOND_URL)
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl(SECOND_URL)
        ShadowLooper.idleMainLooper()
    }

    /** A page opens a window, as the engine asks the chrome client for one. */
    private fun openWindow(webView: WebView): WebView {
        // Builds the transport message the engine passes when a page opens a window, asks the
        // chrome client for a non-dialog window from a user gesture, and returns the WebView the
        // client put in the transport.
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        ShadowLooper.idleMainLooper()
        return transport.webView
    }

    @Test
    fun showUrlOpensTheConfiguredPageOverTheActivity() {
        // Stored first so the null cookie checked below proves isClearCookie removed it.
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

        // Attached to the activity's platform fragment manager under TAG, as the same instance
        // WebViewManager holds.
        assertSame(fragment, activity.fragmentManager.findFragmentByTag(WebViewFragment.TAG))
        assertTrue(fragment.isActive())
        val webView = webView()
        assertEquals(URL, shadowOf(webView).lastLoadedUrl)
        // These settings are expected although the configuration has no field for them.
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertEquals("TestAgent", webView.settings.userAgentString)
        assertEquals(Color.BLACK, shadowOf(webView).backgroundColor)
        assertEquals(Color.BLUE, (find<View>(R.id.navigation_bar).background as ColorDrawable).color)
        assertEquals(View.VISIBLE, find<View>(R.id.back_button).visibility)
        assertEquals(View.GONE, find<View>(R.id.forward_button).visibility)
        assertNull(CookieManager.getInstance().getCookie(URL))
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        // The shadow engine loads without calling the web view client, so OPEN is the only event
        // yet.
        assertEquals(listOf(OPEN to null), events)

        // A configured title stays over the page's own
        assertEquals("Fixed", title())
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Page title")
        assertEquals("Fixed", title())
    }

    @Test
    fun showHtmlStringLoadsTheHtml() {
        WebViewManager.showHtmlString(activity, "<p>hi</p>", GpmWebViewConfiguration(), null) { type, data, _ ->
            events.add(type to data)
        }
        ShadowLooper.idleMainLooper()

        // lastLoadData keeps the loadData arguments: the HTML as given, text/html and utf-8.
        val loaded = shadowOf(webView()).lastLoadData
        assertEquals(listOf("<p>hi</p>", "text/html", "utf-8"), listOf(loaded.data, loaded.mimeType, loaded.encoding))
        assertEquals(listOf(OPEN to null), events)
    }

    @Test
    fun popupStyleIsLaidOutByUpdateViewSize() {
        val metrics = activity.resources.displayMetrics
        // Copied before setQualifiers changes the screen; the first five cases use these.
        val (width, height) = metrics.widthPixels to metrics.heightPixels
        // Each case opens a POPUP over a fresh activity, applying its settings after the style.
        fun popup(setUp: GpmWebViewConfiguration.() -> Unit): List<Int> {
            activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            open(GpmWebViewConfiguration().apply { style = GpmWebViewStyle.POPUP; setUp() })
            assertTrue(shown() is FrameLayout)
            return params()
        }

        // With nothing set a popup sits 50 pixels in from each edge: 50 + 50 = 100 off the width
        // and the height.
        assertEquals(listOf(50, 50, width - 100, height - 100), popup { })
        assertEquals(listOf(10, 20, width - 100, height - 100), popup { hasPosition = true; positionX = 10; positionY = 20 })
        assertEquals(listOf(50, 50, 200, 150), popup { hasSize = true; sizeWidth = 200; sizeHeight = 150 })
        // Margins set left and top and take the opposite pairs off the screen: width loses 5 + 7 =
        // 12, height 6 + 8 = 14.
        assertEquals(listOf(5, 6, width - 12, height - 14),
            popup { hasMargins = true; marginsLeft = 5; marginsTop = 6; marginsRight = 7; marginsBottom = 8 })
        // Margins larger than the screen leave the whole screen's size
        assertEquals(listOf(width, height, width, height),
            popup { hasMargins = true; marginsLeft = width; marginsTop = height; marginsRight = 1; marginsBottom = 1 })

        // Pixels stay pixels on a high-density screen
        RuntimeEnvironment.setQualifiers("xhdpi")
        // Under xhdpi, density 2.0, the same 50 and 100 are expected, not doubled.
        assertEquals(listOf(50, 50, metrics.widthPixels - 100, metrics.heightPixels - 100), popup { })
    }

    @Test
    fun pageEventsRaiseCallbacksRunTheAddedScriptAndUpdateTheBar() {
        // The test checks below that this script is evaluated by the time the page events have
        // run.
        open(GpmWebViewConfiguration().apply { addJavascript = "init();" })
        val webView = webView()
        navigate(webView)

        assertEquals(listOf(OPEN to null, PAGE_STARTED to SECOND_URL, PAGE_LOAD to SECOND_URL), events)
        assertEquals("init();", shadowOf(webView).lastEvaluatedJavascript)
        val back = find<View>(R.id.back_button)
        val forward = find<View>(R.id.forward_button)
        // One entry back, none forward: back enabled at full alpha, forward disabled at 0.3.
        assertEquals(listOf(true, false), listOf(back.isEnabled, forward.isEnabled))
        assertEquals(listOf(1.0f, 0.3f), listOf(back.alpha, forward.alpha))

        // With no configured title the page's own title is shown, unlike the first test.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "Page title")
        assertEquals("Page title", title())
    }

    @Test
    fun backAndForwardStepTheHistory() {
        val fragment = open()
        val webView = webView()
        navigate(webView)
        assertTrue(fragment.canGoBack())
        assertFalse(fragment.canGoForward())

        click(R.id.back_button)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(webView.canGoForward())
        click(R.id.forward_button)
        assertEquals(1, shadowOf(webView).goForwardInvocations)
        assertEquals(listOf(GO_BACK, GO_FORWARD), events.takeLast(2).map { it.first })

        // The host's calls step without callbacks
        val raised = events.size
        fragment.goBack()
        fragment.goForward()
        // Each count reaches 2: one from its button, one from the direct call.
        assertEquals(listOf(2, 2), listOf(shadowOf(webView).goBackInvocations, shadowOf(webView).goForwardInvocations))
        assertEquals(raised, events.size)
    }

    @Test
    fun backKeyWithNoHistoryClosesOrRaisesBackButtonClose() {
        val kept = open(GpmWebViewConfiguration().apply { isBackButtonCloseCallbackUsed = true })
        // With no history, back only raises BACK_BUTTON_CLOSE and leaves the fragment for the host
        // to close.
        pressBack()
        assertEquals(BACK_BUTTON_CLOSE, events.last().first)
        assertTrue(kept.isActive())
        kept.closeFragment()
        ShadowLooper.idleMainLooper()

        val closed = open()
        pressBack()
        assertEquals(CLOSE, events.last().first)
        assertFalse(closed.isActive())
    }

    @Test
    fun closeButtonRemovesTheFragmentAndItsLayout() {
        val fragment = open()
        click(R.id.close_button)

        // activity.findViewById is used instead of find because null is the expected result.
        assertNull(activity.findViewById(R.id.webview))
        assertNull(activity.fragmentManager.findFragmentByTag(WebViewFragment.TAG))
        assertFalse(fragment.isActive())
        assertNull(WebViewManager.webViewFragment)
        assertEquals(listOf(OPEN to null, CLOSE to null), events)
    }

    @Test
    fun evaluateJavaScriptAndLoadUrlGoToTheWebView() {
        val fragment = open()
        fragment.evaluateJavaScript("run();")
        fragment.loadUrl(SECOND_URL)

        assertEquals("run();", shadowOf(webView()).lastEvaluatedJavascript)
        assertEquals(SECOND_URL, shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun setPositionSizeAndMarginsMoveTheViewAndTheGettersReadItBack() {
        // Set before opening, so the setters' pixel values are expected back unscaled at density
        // 2.0.
        RuntimeEnvironment.setQualifiers("xhdpi")
        val fragment = open()
        val metrics = activity.resources.displayMetrics
        fragment.setPosition(10, 20)
        fragment.setSize(100, 200)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(10, 20, 100, 200), params())
        assertEquals(listOf(10, 20, 100, 200), listOf(fragment.getX(), fragment.getY(), fragment.getWidth(), fragment.getHeight()))

        // No drain follows, so margins are expected to apply at once, replacing the size: width
        // minus 5 + 7 = 12, height minus 6 + 8 = 14.
        fragment.setMargins(5, 6, 7, 8)
        assertEquals(listOf(5, 6, metrics.widthPixels - 12, metrics.heightPixels - 14), params())
    }

    @Test
    fun setOrientationFollowsTheTable() {
        val fragment = open()
        // The fragment's table is expected to map 4 to landscape and an unlisted 99 to
        // unspecified.
        fragment.setOrientation(4)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        fragment.setOrientation(99)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun popUpWindowsOpenAsChildWebViewsAndClose() {
        val fragment = open(GpmWebViewConfiguration().apply { supportMultipleWindows = true })
        val webView = webView()
        val child = openWindow(webView)
        // The child sits inside the main WebView, and while it is open scripts go to the child.
        assertSame(webView, child.parent)
        assertEquals(MULTI_WINDOW_OPEN, events.last().first)
        fragment.evaluateJavaScript("inChild();")
        assertEquals("inChild();", shadowOf(child).lastEvaluatedJavascript)

        // With a child open, close evaluates window.close() in it and raises MULTI_WINDOW_CLOSE,
        // leaving the fragment open.
        click(R.id.close_button)
        assertEquals("window.close();", shadowOf(child).lastEvaluatedJavascript)
        assertEquals(MULTI_WINDOW_CLOSE, events.last().first)
        assertTrue(fragment.isActive())

        // Back with no history closes the child too
        val second = openWindow(webView)
        pressBack()
        assertEquals("window.close();", shadowOf(second).lastEvaluatedJavascript)
        assertTrue(fragment.isActive())

        val third = openWindow(webView)
        // Once the engine reports the window closed, the child leaves the view tree and scripts go
        // to the main WebView again.
        shadowOf(webView).webChromeClient.onCloseWindow(third)
        assertNull(third.parent)
        fragment.evaluateJavaScript("inMain();")
        assertEquals("inMain();", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun linksGoToTheHostTheWebViewOrAnotherApp() {
        // Only elite: links go to the host; the web view client sorts the rest below.
        open(schemes = listOf("elite"))
        val client = shadowOf(webView()).webViewClient
        fun override(url: String) = client.shouldOverrideUrlLoading(webView(), url)
        // nextStartedActivity removes and returns the oldest started intent, or null if none.
        val started = shadowOf(activity)

        // A listed scheme returns true and reaches the host as SCHEME_EVENT with the whole URL,
        // starting nothing.
        assertTrue(override("elite://reward?id=1"))
        assertEquals(SCHEME_EVENT to "elite://reward?id=1", events.last())
        assertNull(started.nextStartedActivity)

        assertFalse(override(SECOND_URL))
        assertFalse(override("javascript:void(0)"))
        assertNull(started.nextStartedActivity)

        // The URL names APP as its package; while APP is not installed its market: details page is
        // opened instead.
        val intentUrl = "intent://open#Intent;scheme=elite;package=$APP;end"
        assertTrue(override(intentUrl))
        assertEquals("market://details?id=$APP", started.nextStartedActivity.dataString)
        val launcher = ComponentName(APP, "$APP.Main")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        assertTrue(override(intentUrl))
        started.nextStartedActivity.let {
            assertEquals(APP, it.`package`)
            assertEquals("elite://open", it.dataString)
        }

        // market: and tel: links start outside activities; tel: is checked as ACTION_VIEW with the
        // URL as data.
        assertTrue(override("market://details?id=$APP"))
        assertEquals("market://details?id=$APP", started.nextStartedActivity.dataString)
        assertTrue(override("tel:123"))
        assertEquals(Intent.ACTION_VIEW to "tel:123", started.nextStartedActivity.let { it.action to it.dataString })

        // An intent: URL that names no package
        assertFalse(override("intent://open#Intent;scheme=elite;end"))
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        val fragment = open()
        val chromeClient = shadowOf(webView()).webChromeClient
        val picked = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }

        // True means the chooser started for a result and the page's callback waits for
        // onActivityResult.
        assertTrue(chromeClient.onShowFileChooser(webView(), { picked.add(it) }, params))
        val request = shadowOf(activity).nextStartedActivityForResult
        // The result below must be passed back with this same request code.
        assertEquals(1002, request.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        fragment.onActivityResult(1002, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertEquals(listOf("content://files/1"), picked.single()!!.map { it.toString() })

        // A cancelled chooser answers the page with nothing
        assertTrue(chromeClient.onShowFileChooser(webView(), { picked.add(it) }, params))
        fragment.onActivityResult(1002, Activity.RESULT_CANCELED, null)
        assertEquals(2, picked.size)
        assertNull(picked.last())

        // No app to choose a file
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertFalse(chromeClient.onShowFileChooser(webView(), { picked.add(it) }, params))
    }

    @Test
    fun downloadsAreHandedToTheDownloadManager() {
        open()
        val fileUrl = "https://example.com/files/report.pdf"
        CookieManager.getInstance().setCookie(fileUrl, "session=1")
        // Args are URL, user agent, an empty content disposition, MIME type and length; the
        // expected title and file name, report.pdf, is the URL's last path segment.
        shadowOf(webView()).downloadListener.onDownloadStart(fileUrl, "TestAgent", "", "application/pdf", 10L)

        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(1, downloads.requestCount)
        assertEquals(fileUrl, request.uri.toString())
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/${Environment.DIRECTORY_DOWNLOADS}/report.pdf"))
        // The stored cookie first, then the user agent given to onDownloadStart.
        assertEquals(listOf("cookie" to "session=1", "User-Agent" to "TestAgent"),
            request.requestHeaders.map { it.first to it.second })
    }

    @Test
    fun pagePermissionRequestsAreGrantedWhenTheUserAllows() {
        open()
        val answers = mutableListOf<String>()
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(URL)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers.addAll(resources) }
            override fun deny() { answers.add("denied") }
        }
        // Raises the request, checks it is unanswered before the user acts, then clicks a button
        // of the dialog just shown.
        fun ask(button: Int) {
            shadowOf(webView()).webChromeClient.onPermissionRequest(request)
            assertTrue(answers.isEmpty())
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            ShadowLooper.idleMainLooper()
        }

        ask(DialogInterface.BUTTON_POSITIVE)
        // Positive grants exactly the requested resources; negative denies.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), answers)
        answers.clear()
        ask(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("denied"), answers)
    }

    @Test
    fun configurationChangesLayTheViewOutAgain() {
        val fragment = open()
        // At the default mdpi density, 1.0, this is a 600 by 300 pixel screen, expected to be
        // filled from 0, 0.
        RuntimeEnvironment.setQualifiers("w600dp-h300dp")
        fragment.onConfigurationChanged(activity.resources.configuration)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(0, 0, 600, 300), params())
    }

    /**
     * URL and SECOND_URL form the two-page history; APP is the package in the intent: and market:
     * links.
     */
    companion object {
        const val URL = "https://example.com/start"
        const val SECOND_URL = "https://example.com/second"
        const val APP = "com.example.game"
    }
}
