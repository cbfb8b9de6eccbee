/*
 * Hosts a WebView screen inside a given Activity, but builds its UI by hand rather than through a
 * fragment container. init adds this fragment with no container, inflates a full-screen or popup
 * layout, and configures the main WebView from a GpmWebViewConfiguration and a Bundle. It then
 * attaches the result with addContentView. Windows opened by pages are stacked in subWebViewList,
 * and navigation, script, back and close actions target the top of that stack through
 * getCurrentWebView. The two inner clients feed page, window, permission, file-chooser and URL
 * events into the navigation bar and WebViewManager callbacks. init must run first, because
 * theView, configuration and the bar views are set only there, and closeFragment tears the whole
 * thing down.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.GpmWebViewStyle
import com.caltato.webview.R
import java.lang.ref.WeakReference
import java.net.URISyntaxException

/**
 * GpmWebView Fragment.
 */
class WebViewFragment : Fragment() {
    /**
     * Held weakly so the fragment does not keep the Activity alive. UI entry points go through
     * getParentActivity and do nothing once the Activity is gone.
     */
    private var parentActivity: WeakReference<Activity>? = null
    /**
     * Stack of child WebViews created by onCreateWindow. The last element is the window the user
     * sees, and it is the one that back, close, loadUrl and evaluateJavaScript act on.
     */
    private val subWebViewList = mutableListOf<WebView>()
    /**
     * Set true only at the end of init's UI block and false in onDestroy, so isActive reports
     * whether the view has been fully built and not yet destroyed.
     */
    private var active = false
    /**
     * Wrapper that init adds to the Activity's content. closeFragment detaches this wrapper, which
     * takes the inflated view with it.
     */
    private lateinit var parentLayout: FrameLayout
    private var webView: WebView? = null
    private lateinit var configuration: GpmWebViewConfiguration
    private var fileUploadMessage: ValueCallback<Uri>? = null
    private var fileUploadPathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Title from the configuration. When it is non-empty, it replaces every page title passed to
     * updateTitleTextView.
     */
    private var titleText: String? = null
    private val webViewListener = WebViewListener()
    internal lateinit var titleView: TextView
    internal lateinit var backButton: View
    internal lateinit var forwardButton: View
    private lateinit var closeButton: View
    private lateinit var navigationBar: View

    /**
     * Consumes only BACK on ACTION_DOWN, so the matching ACTION_UP and all other keys fall through
     * to default handling. It is attached to the root view, the main WebView and each child
     * window.
     */
    private val keyListener = View.OnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            onBackPressed()
            return@OnKeyListener true
        }
        false
    }
    /**
     * Inflated root layout, assigned near the end of init. setPosition, setSize, setMargins, the
     * position and size getters and downloads throw if they run before it is assigned.
     */
    private lateinit var theView : View

    fun getParentActivity() : Activity? {
        return parentActivity?.get()
    }

    /**
     * Fragment initialize
     *
     * @param activity parent activity
     * @param bundle fragment param
     */
    fun init(activity: Activity, bundle: Bundle) {
        // This line and the cast run on the caller's thread, before the posted block reads
        // configuration. The Bundle must carry a GpmWebViewConfiguration under
        // BUNDLE_KEY_CONFIGURATION, or the cast throws.
        parentActivity = WeakReference(activity)
        this.configuration = bundle.getSerializable(BUNDLE_KEY_CONFIGURATION) as GpmWebViewConfiguration
        activity.runOnUiThread {
            // Container id 0 adds the fragment without a view of its own. It still receives
            // lifecycle and onActivityResult calls, while its UI is attached separately below.
            activity.fragmentManager.beginTransaction().add(0, this, TAG).commitAllowingStateLoss()

            parentLayout = FrameLayout(activity)

            val resID = when (configuration.style) {
                GpmWebViewStyle.POPUP -> R.layout.fragment_web_popup
                else -> R.layout.fragment_web
            }

            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflating against the content view without attaching gives the root layout params
            // from that parent. updateViewSize later casts these to FrameLayout.LayoutParams and
            // edits them.
            val view = inflater.inflate(resID, activity.findViewById(android.R.id.content), false)

            // Focus lets the root receive key events, so BACK reaches keyListener.
            view.isFocusableInTouchMode = true
            view.requestFocus()
            view.setOnKeyListener(keyListener)

            setCloseButton(view)
            setNavigationBar(view)

            parentLayout.addView(view)

            webView = view.findViewById(R.id.webview)
            webView?.setOnKeyListener(keyListener)

            val context = view.context
            // Cookies are cleared before the first load, so the initial request goes out without
            // them.
            if (configuration.isClearCookie) {
                clearCookies(context)
            }

            if (configuration.isClearCache) {
                webView?.clearCache(true)
                webView?.clearHistory()
            }

            webView?.webViewClient = GpmWebViewClient()
            webView?.webChromeClient = GpmWebChromeClient()
            webView?.setBackgroundColor(configuration.backgroundColor)

            // These settings are applied before loadData or loadUrl below, so the first page
            // already runs with them.
            webView!!.settings.apply {
                // Enable java script
                javaScriptEnabled = true

                // Enable javascript popup
                javaScriptCanOpenWindowsAutomatically = true

                // onCreateWindow checks this same setting on the main WebView before it creates
                // any child window.
                setSupportMultipleWindows(configuration.supportMultipleWindows)
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                allowFileAccess = true
                allowContentAccess = true
                if (!TextUtils.isEmpty(configuration.userAgentString)) {
                    userAgentString = configuration.userAgentString
                }
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }

            // HTML_STRING loads the bundle's HTML directly, and any other load type loads
            // BUNDLE_KEY_URL. The matching key must be present, or the !! throws.
            if (bundle.getString(BUNDLE_KEY_LOAD_TYPE) == WebViewLoadType.HTML_STRING.value) {
                webView?.loadData(bundle.getString(BUNDLE_KEY_HTML_STRING)!!, "text/html", "utf-8")
            } else {
                webView?.loadUrl(bundle.getString(BUNDLE_KEY_URL)!!)
            }

            webView?.setDownloadListener(getDownloadListener())

            // Sizing happens after the bar is set up, using the configuration's popup geometry.
            updateViewSize(view)

            activity.addContentView(parentLayout, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

            theView = view

            // OPEN is raised after the view is attached and marked active, so a callback handler
            // can already call methods on the fragment.
            active = true

            // Raise open callback
            WebViewManager.raiseCallback(GpmWebViewCallbackType.OPEN, null, null)
        }
    }

    /**
     * Update WebView size
     */
    private fun updateViewSize(view: View) {
        // Non-popup styles fill the screen at 0,0. POPUP starts from a box inset by POPUP_MARGIN
        // on every side, then position, size and finally margins override it in that order.
        // Example on a 1080x1920 display: the default popup is 980x1820 at 50,50. With margins
        // left 40, right 40, top 100 and bottom 100, it becomes 1000x1720 at 40,100.
        getParentActivity()?.let {
            val metrics = it.resources.displayMetrics
            var w = metrics.widthPixels
            var h = metrics.heightPixels
            var x = 0
            var y = 0

            if (configuration.style == GpmWebViewStyle.POPUP) {
                // Subtracting 100 equals two POPUP_MARGIN insets, so the default popup sits
                // centred.
                w -= 100
                h -= 100
                x = POPUP_MARGIN
                y = POPUP_MARGIN

                // Use position if present
                if (configuration.hasPosition) {
                    x = configuration.positionX
                    y = configuration.positionY
                }

                // Use size if present
                if (configuration.hasSize) {
                    w = configuration.sizeWidth
                    h = configuration.sizeHeight
                }

                // Uses margin if present
                if (configuration.hasMargins) {
                    // Margins replace both position and size. If two opposite margins add up to
                    // the full dimension or more, that dimension falls back to the whole screen:
                    // left 600 and right 600 on a 1080 width gives -120, so the width becomes
                    // 1080.
                    x = configuration.marginsLeft
                    y = configuration.marginsTop
                    w = metrics.widthPixels - configuration.marginsRight - configuration.marginsLeft
                    if (w <= 0) {
                        w = metrics.widthPixels
                    }
                    h = metrics.heightPixels - configuration.marginsBottom - configuration.marginsTop
                    if (h <= 0) {
                        h = metrics.heightPixels
                    }
                }
            }

            (view.layoutParams as FrameLayout.LayoutParams?)?.let {
                // The cast allows null; in that case only requestLayout runs.
                it.leftMargin = x
                it.topMargin = y
                it.width = w
                it.height = h
            }
            view.requestLayout()
        }
    }

    /**
     * Get current WebView
     *
     * @return current WebView, or null if not exists
     */
    private fun getCurrentWebView(): WebView? {
        // Returns the newest child window when any exist. Otherwise it returns the main WebView,
        // which is null before init's UI block.
        if (subWebViewList.size > 0) {
            return subWebViewList.last()
        }
        return webView
    }

    private fun setCloseButton(view: View) {
        closeButton = view.findViewById(R.id.close_button)
        // With child windows open, the button closes only the top one. With none open, it closes
        // the whole fragment.
        closeButton.setOnClickListener {
            if (subWebViewList.size > 0) {
                val webView = subWebViewList.removeLast()
                // The window is popped before the page is asked to close, so the getCurrentWebView
                // call below already returns the window underneath.
                evaluateJavaScript(webView, "window.close();")
                updateStepButtonEnabled()

                // Request focus current WebView
                getCurrentWebView()?.requestFocus()

                // Raise multi window close callback
                WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_CLOSE, null, null)
            } else {
                closeFragment()
            }
        }
    }

    private fun setNavigationBar(view: View) {
        titleView = view.findViewById(R.id.title_view)
        backButton = view.findViewById(R.id.back_button)
        forwardButton = view.findViewById(R.id.forward_button)
        closeButton = view.findViewById(R.id.close_button)
        navigationBar = view.findViewById(R.id.navigation_bar)

        // Hidden views use GONE, so hidden buttons take no space in the bar.
        navigationBar.visibility = if (configuration.isNavigationBarVisible) View.VISIBLE else View.GONE
        backButton.visibility = if (configuration.isBackButtonVisible) View.VISIBLE else View.GONE
        forwardButton.visibility = if (configuration.isForwardButtonVisible) View.VISIBLE else View.GONE
        closeButton.visibility = if (configuration.isCloseButtonVisible) View.VISIBLE else View.GONE

        // Back button
        backButton.setOnClickListener { onBackPressed() }

        // Forward button
        forwardButton.setOnClickListener { onForwardPressed() }

        titleText = configuration.title
        // Passing null shows the configured title, or nothing until the first page title arrives.
        updateTitleTextView(null)
        updateStepButtonEnabled()

        // The empty click listener makes the bar clickable, so taps on it are consumed instead of
        // reaching views underneath.
        navigationBar.setBackgroundColor(configuration.navigationBarColor)
        // Consume clicks on the navigation bar
        navigationBar.setOnClickListener { }
    }

    /**
     * Clear all cookies.
     */
    fun clearCookies(context: Context) {
        // removeAllCookies works asynchronously; flush then writes the cookie store to storage.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        // State is not active.
        active = false
        super.onDestroy()

        Logger.d(TAG, "onDestroy")
        WebViewManager.closeProcess(null)
    }

    /**
     * Execute JavaScript.
     *
     * @param jsString script contents
     */
    fun evaluateJavaScript(jsString: String) {
        evaluateJavaScript(getCurrentWebView(), jsString)
    }

    /**
     * Execute JavaScript.
     *
     * @param jsString script contents
     */
    private fun evaluateJavaScript(webView: WebView?, jsString: String) {
        // The result callback is empty, so the script's return value is discarded. A null WebView
        // makes the call do nothing.
        webView?.evaluateJavascript(jsString) { }
    }

    /**
     * Gets a value indicating whether this WebView can go back.
     */
    fun canGoBack(): Boolean {
        // Reflects the state last written by updateStepButtonEnabled, not a live query of the
        // WebView history.
        return backButton.isEnabled
    }

    /**
     * Gets a value indicating whether this WebView can go forward.
     */
    fun canGoForward(): Boolean {
        // Like canGoBack, this reads the button state kept by updateStepButtonEnabled.
        return forwardButton.isEnabled
    }

    /**
     * goBack neither posts to the UI thread nor raises GO_BACK, and it does nothing without
     * history. stopLoading cancels any pending load before moving.
     */
    fun goBack() {
        getCurrentWebView()?.let {
            if (it.canGoBack()) {
                it.stopLoading()
                it.goBack()
            }
        }
    }

    fun goForward() {
        getCurrentWebView()?.let {
            if (it.canGoForward()) {
                it.stopLoading()
                it.goForward()
            }
        }
    }

    /**
     * Back follows a fixed order. First comes the history of the top window, then closing the top
     * child window. Last, it either raises BACK_BUTTON_CLOSE, leaving the fragment open for the
     * handler to decide, or closes the fragment.
     */
    private fun onBackPressed() {
        getParentActivity()?.runOnUiThread {
            getCurrentWebView()?.let {
                if (it.canGoBack()) {
                    it.stopLoading()
                    it.goBack()
                    // Raise go back callback
                    WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_BACK, null, null)
                    return@runOnUiThread
                }
            }

            // Multi windows
            if (subWebViewList.size > 0) {
                // Same pop-then-close steps as the close button, including refocusing the window
                // now on top.
                val webView = subWebViewList.removeLast()
                evaluateJavaScript(webView, "window.close();")
                updateStepButtonEnabled()

                // Request focus current WebView
                getCurrentWebView()?.requestFocus()
            } else {
                if (configuration.isBackButtonCloseCallbackUsed) {
                    // Raise close callback
                    WebViewManager.raiseCallback(GpmWebViewCallbackType.BACK_BUTTON_CLOSE, null, null)
                } else {
                    closeFragment()
                }
            }
        }
    }

    /**
     * GO_FORWARD is raised only when there was forward history to move to.
     */
    private fun onForwardPressed() {
        getParentActivity()?.runOnUiThread {
            getCurrentWebView()?.let {
                if (it.canGoForward()) {
                    it.stopLoading()
                    it.goForward()
                    // Raise go forward callback
                    WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_FORWARD, null, null)
                }
            }
        }
    }

    /**
     * Recomputes both buttons from the top window's history; with no WebView, both are disabled.
     * The isInitialized checks skip buttons not yet looked up, so page events arriving before
     * setNavigationBar leave them untouched.
     */
    fun updateStepButtonEnabled() {
        getParentActivity()?.runOnUiThread {
            getCurrentWebView().let {
                // Back button
                if (::backButton.isInitialized) {
                    backButton.isEnabled = it?.canGoBack() ?: false
                    // Enabled buttons are fully opaque (1.0) and disabled ones are drawn at 0.3.
                    backButton.alpha = if (backButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
                }

                // Forward button
                if (::forwardButton.isInitialized) {
                    forwardButton.isEnabled = it?.canGoForward() ?: false
                    forwardButton.alpha = if (forwardButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
                }
            }
        }
    }

    fun updateTitleTextView(title: String?) {
        getParentActivity()?.runOnUiThread {
            if (::titleView.isInitialized) {
                // An empty or missing configured title lets each page title through. Otherwise the
                // configured title stays fixed.
                titleView.text = if (TextUtils.isEmpty(titleText)) title else titleText
            }
        }
    }

    /**
     * Get active.
     *
     * @return true if the WebView is active.
     */
    fun isActive(): Boolean {
        return active
    }

    /**
     * Set position.
     *
     * @param x The x coordinate of the point to set the WebView
     * @param y The y coordinate of the point to set the WebView
     */
    fun setPosition(x: Int, y: Int) {
        // Clearing hasMargins lets a later updateViewSize, such as after rotation, keep this
        // position instead of recomputing it from margins. The configuration object is changed in
        // place.
        configuration.hasMargins = false
        configuration.hasPosition = true
        configuration.positionX = x
        configuration.positionY = y

        (theView.layoutParams as FrameLayout.LayoutParams?)?.let {
            it.leftMargin = x
            it.topMargin = y
        }
        theView.requestLayout()
    }

    /**
     * Set size.
     *
     * @param width Size of new width
     * @param height Size of new height
     */
    fun setSize(width: Int, height: Int) {
        // Clearing hasMargins likewise keeps this size through later updateViewSize calls.
        configuration.hasMargins = false
        configuration.hasSize = true
        configuration.sizeWidth = width
        configuration.sizeHeight = height

        (theView.layoutParams as FrameLayout.LayoutParams?)?.let {
            it.width = width
            it.height = height
        }
        theView.requestLayout()
    }

    /**
     * Set margins.
     *
     * @param left The left position of the point to set the WebView (in pixel)
     * @param top The top position of the point to set the WebView (in pixel)
     * @param right The right position of the point to set the WebView (in pixel)
     * @param bottom The bottom position of the point to set the WebView (in pixel)
     */
    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {
        // Margins clear the position and size flags. Width and height become screen size minus the
        // margins, for example 1080 - 20 - 20 = 1040. onConfigurationChanged later recomputes them
        // through updateViewSize from the stored margins.
        getParentActivity()?.let {
            configuration.hasPosition = false
            configuration.hasSize = false
            configuration.hasMargins = true
            configuration.marginsLeft = left
            configuration.marginsTop = top
            configuration.marginsRight = right
            configuration.marginsBottom = bottom

            val metrics = it.resources.displayMetrics
            (theView.layoutParams as FrameLayout.LayoutParams?)?.let {
                it.leftMargin = left
                it.topMargin = top
                val w = metrics.widthPixels - configuration.marginsRight - configuration.marginsLeft
                val h = metrics.heightPixels - configuration.marginsBottom - configuration.marginsTop
                it.width = w
                it.height = h
            }
            theView.requestLayout()
        }
    }

    /**
     * Reads the root view's current position and size in pixels. Width and height stay 0 until the
     * first layout pass.
     */
    fun getX(): Int {
        return theView.x.toInt()
    }

    fun getY(): Int {
        return theView.y.toInt()
    }

    fun getWidth(): Int {
        return theView.width
    }

    fun getHeight(): Int {
        return theView.height
    }

    /**
     * Loads into the top window, so the main WebView is untouched while a child window is open.
     */
    fun loadUrl(url: String) {
        getParentActivity()?.runOnUiThread {
            getCurrentWebView()?.loadUrl(url)
        }
    }

    /**
     * Only FILECHOOSER_REQUEST_CODE_LOLLIPOP is handled. On RESULT_OK with a data URI, the
     * callback gets a one-element array and is cleared, which makes the null delivery below do
     * nothing. Cancellation or a result without data delivers null, which WebView reads as no file
     * chosen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILECHOOSER_REQUEST_CODE_LOLLIPOP && resultCode == Activity.RESULT_OK) {
            data?.dataString?.let {
                val results = arrayOf(Uri.parse(it))
                fileUploadPathCallback?.onReceiveValue(results)
                fileUploadPathCallback = null
            }
        }
        if (requestCode == FILECHOOSER_REQUEST_CODE_LOLLIPOP) {
            // Cancelled, or no file picked
            fileUploadPathCallback?.onReceiveValue(null)
            fileUploadPathCallback = null
        }
    }

    /**
     * Set orientation.
     *
     * @param orientation Orientation flag; unknown values leave the orientation unspecified.
     */
    fun setOrientation(orientation: Int) {
        // The value is stored in the configuration, then mapped. The listed values 1, 2, 3, 4, 8,
        // 12 and 13 select the matching ActivityInfo constant, and any other value requests
        // UNSPECIFIED.
        configuration.orientation = orientation

        var requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        when (orientation) {
            1 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            3 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            4 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            8 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            12 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            13 -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
        getParentActivity()?.let { activity ->
            activity.runOnUiThread {
                activity.requestedOrientation = requestedOrientation
            }
        }
    }

    /**
     * Re-runs the layout from the stored configuration, so popup size and margins follow the new
     * display dimensions after rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        getParentActivity()?.runOnUiThread {
            updateViewSize(theView)
        }
    }

    /**
     * Gets the DownloadListener.
     *
     * @return DownloadListener
     */
    private fun getDownloadListener(): DownloadListener {
        // Hands each WebView download to the system DownloadManager with the page's cookies and
        // user agent, so the request uses the same session. The file is saved under the public
        // Downloads directory, with a name guessed from the URL, Content-Disposition and MIME
        // type, and a notification is shown when it completes.
        return DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimetype)
            val cookies = CookieManager.getInstance().getCookie(url)
            request.addRequestHeader("cookie", cookies)
            request.addRequestHeader("User-Agent", userAgent)
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype))
            val dm = theView.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
        }
    }

    /**
     * Teardown runs on the UI thread. The fragment transaction comes first, then the wrapper
     * layout is detached, then each child window and the main WebView are destroyed.
     */
    fun closeFragment() {
        getParentActivity()?.let {
            it.runOnUiThread {
                // Remove fragment
                it.fragmentManager.beginTransaction().remove(this@WebViewFragment).commitAllowingStateLoss()

                // Remove parent layout
                (parentLayout.parent as ViewGroup).removeView(parentLayout)

                // Release the WebViews
                subWebViewList.forEach { it.destroy() }
                webView?.destroy()
            }
        }
    }

    /**
     * Serves the main WebView and every child window, since onCreateWindow assigns this same
     * instance to each child.
     */
    inner class GpmWebChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)

            updateTitleTextView(title)
        }

        /**
         * Detaches a child window from its WebView parent, drops it from the stack and destroys
         * it, then refreshes the buttons for the window now on top.
         */
        override fun onCloseWindow(window: WebView?) {
            super.onCloseWindow(window)

            // Delete child windows
            val parentView = window?.parent
            if (parentView is WebView) {
                parentView.removeView(window)
            }
            window?.let { subWebViewList.remove(it) }
            window?.destroy()
            updateStepButtonEnabled()
        }

        /**
         * Runs only when the main WebView allows multiple windows. It builds a child WebView with
         * scripts, popups and the configured user agent, overlays it inside the requesting view,
         * and passes it back through the WebViewTransport in resultMsg. Returning true tells
         * WebView the window exists; otherwise the default handling runs.
         */
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            if (webView!!.settings.supportMultipleWindows()) {
                val childView = WebView(getParentActivity()!!)
                val childWebSetting = childView.settings
                childWebSetting.javaScriptEnabled = true
                childWebSetting.javaScriptCanOpenWindowsAutomatically = true
                childWebSetting.setSupportMultipleWindows(configuration.supportMultipleWindows)

                if (!TextUtils.isEmpty(configuration.userAgentString)) {
                    childWebSetting.userAgentString = configuration.userAgentString
                }

                childView.setOnKeyListener(keyListener)
                view?.addView(childView)

                childView.webViewClient = GpmWebViewClient()
                childView.webChromeClient = this

                val transport = resultMsg!!.obj as WebView.WebViewTransport
                transport.webView = childView
                resultMsg.sendToTarget()

                // Pushed last, so getCurrentWebView returns this child from now on.
                subWebViewList.add(childView)

                // Raise multi window open callback
                WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_OPEN, null, null)

                return true
            }
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        }

        /**
         * Nothing is granted until the user chooses; Deny and cancelling the dialog both deny the
         * request.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            // Ask the user before the page gets the camera, microphone or other protected media
            AlertDialog.Builder(getParentActivity()!!)
                .setMessage("${request.origin} asks for: ${request.resources.joinToString()}")
                .setPositiveButton("Allow") { _, _ -> request.grant(request.resources) }
                .setNegativeButton("Deny") { _, _ -> request.deny() }
                .setOnCancelListener { request.deny() }
                .show()
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            super.onPermissionRequestCanceled(request)
        }

        @Suppress("UNUSED_PARAMETER")
        override fun openFileChooser(uploadFile: ValueCallback<Uri>,
                            acceptType: String, capture: String) {
            // The callback is stored, and a chooser for any content type starts under
            // FILECHOOSER_REQUEST_CODE.
            fileUploadMessage = uploadFile

            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_REQUEST_CODE)
        }

        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            // A request still waiting is answered with null before being replaced, so WebView is
            // not left waiting on it. If no activity handles the intent, the callback is dropped
            // and false tells WebView that no chooser opened.
            fileUploadPathCallback?.onReceiveValue(null)
            fileUploadPathCallback = filePathCallback
            val intent = fileChooserParams.createIntent()
            try {
                startActivityForResult(intent, FILECHOOSER_REQUEST_CODE_LOLLIPOP)
                return true
            } catch (e: ActivityNotFoundException) {
                fileUploadPathCallback = null
                return false
            }
        }

    }

    /**
     * Used by the main WebView and each child window, each with its own instance, so the timing
     * and started flag are kept per WebView.
     */
    inner class GpmWebViewClient : WebViewClient() {
        private var pageStartedTime = 0L
        private var isPageStarted = false

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Raise page started callback
            WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_STARTED, url, null)

            // Start time feeds the load duration logged in onPageFinished.
            pageStartedTime = System.currentTimeMillis()
            updateStepButtonEnabled()
            isPageStarted = true
            super.onPageStarted(view, url, favicon)
        }

        /**
         * PAGE_LOAD and the configured addJavascript run only after a matching onPageStarted. The
         * flag is reset at the end, so a second onPageFinished for one load neither re-raises nor
         * re-injects. Example: a start at 1000 ms and a finish at 1350 ms logs 350ms.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            val elapsedTime = System.currentTimeMillis() - pageStartedTime
            Logger.d(TAG, "Page loading time: ${elapsedTime}ms")
            if (isPageStarted) {
                // After onPageStarted
                updateStepButtonEnabled()

                if (!url.isNullOrEmpty()) {
                    // Raise page load callback
                    WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_LOAD, url, null)
                }
            }

            super.onPageFinished(view, url)

            if (isPageStarted) {
                // After onPageStarted
                // Use adding javascript
                configuration.addJavascript?.let {
                    // Injected after super, so the script runs against the finished page.
                    view?.evaluateJavascript(it) { }
                }
            }
            isPageStarted = false
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return handleUrlLoading(view, request.url.toString())
        }

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleUrlLoading(view, url)
        }

        private fun handleUrlLoading(view: WebView, url: String): Boolean {
            // Raise should override url loading callback.
            if (webViewListener.shouldOverrideUrlLoading(view, url)) {
                // If you return true, trigger will be ignored.
                return true
            }

            if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
                // Always use WebView
                return false
            }

            // Other Scheme
            if (url.startsWith("intent:")) {
                try {
                    // An intent without a package makes getPackage()!! throw; the catch returns
                    // false so the WebView handles the URL itself. When the package has no launch
                    // intent, a market details link for it opens instead.
                    val intent = parseBrowsableIntent(url)

                    // Open installed application
                    if (view.context.packageManager.getLaunchIntentForPackage(intent.getPackage()!!) != null) {
                        view.context.startActivity(intent)
                    } else {
                        // Open Play Store
                        view.context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage()!!)))
                    }
                    return true
                } catch (e: Exception) {
                    Logger.d(TAG, "package Exception : " + e.message)
                    return false
                }
            } else if (url.startsWith("market://")) {
                try {
                    val intent = parseBrowsableIntent(url)
                    if (intent != null) {
                        view.context.startActivity(intent)
                    }
                    return true
                } catch (e: URISyntaxException) {
                    Logger.d(TAG, "URISyntaxException : " + e.message)
                    return false
                } catch (e: Exception) {
                    Logger.d(TAG, "market:// Exception : " + e.message)
                    return false
                }
            }

            try {
                // Launch failures are only logged; the method still returns true, so the WebView
                // never tries the URL.
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: URISyntaxException) {
                Logger.d(TAG, "URISyntaxException : " + e.message)
            } catch (e: Exception) {
                Logger.d(TAG, "Unknown scheme Exception : " + e.message)
            }
            return true
        }

        private fun parseBrowsableIntent(url: String): Intent {
            // URI_INTENT_SCHEME parsing is followed by adding CATEGORY_BROWSABLE and clearing
            // component and selector, so only activities accepting browsable intents can receive
            // it. The URI grant flags are also stripped, so a page-supplied URL cannot pass read,
            // write, persistable or prefix access to the launched app.
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
            return intent
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError) {
            // HTTP-level and network errors are only logged here, then passed to the default
            // handling.
            Logger.d(TAG, "onReceivedError(url :${request?.url}, errorCode : ${error.errorCode}, description : ${error.description})")
            super.onReceivedError(view, request, error)
        }

        @Suppress("OverridingDeprecatedMember")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            Logger.d(TAG, "onReceivedHttpError(url : ${request?.url}, code : ${errorResponse?.statusCode})")
            super.onReceivedHttpError(view, request, errorResponse)
        }
    }

    companion object {
        /**
         * These are the Bundle keys init reads. POPUP_MARGIN is the default popup inset on each
         * side and pairs with the 100 pixels subtracted in updateViewSize. The alpha values mark
         * back and forward as enabled or disabled.
         */
        internal const val BUNDLE_KEY_CONFIGURATION = "configuration"
        internal const val BUNDLE_KEY_URL = "url"
        internal const val BUNDLE_KEY_HTML_STRING = "htmlString"
        internal const val BUNDLE_KEY_LOAD_TYPE = "loadType"

        const val TAG = "WebViewFragment"
        const val FILECHOOSER_REQUEST_CODE = 1001
        const val FILECHOOSER_REQUEST_CODE_LOLLIPOP = 1002
        const val POPUP_MARGIN = 50
        const val BUTTON_ENABLE_ALPHA = 1.0f
        const val BUTTON_DISABLE_ALPHA = 0.3f
    }
}
