/*
 * Shows a full-screen or popup dialog that hosts a WebView, configured from a serialized
 * configuration in the fragment arguments, which loads either a URL or base64-encoded HTML. The
 * close button, the navigation buttons and the hardware back key all act through getWebView, which
 * returns the child-window WebView while subWebViewActive is set and the main one otherwise. The
 * two inner client classes update the title and button state, hand non-network links to other apps
 * and create child windows. Page loads, scheme matches, back and forward steps and child-window
 * opening and closing are reported through WebViewManager.raiseCallback. File chooser callbacks
 * wait in fields until onActivityResult delivers the picked result, and onDestroy destroys both
 * WebViews before calling WebViewManager.closeProcess.
 */
package com.caltato.webview.internal

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.text.TextUtils
import android.util.Base64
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

import java.net.URISyntaxException

/**
 * WebCore 동작 Class
 */
class WebViewFragment : DialogFragment() {

    /**
     * Wrapper returned from onCreateView; the inflated content is added to it so that the content
     * gets FrameLayout.LayoutParams and its margins can place it like a popup.
     */
    private lateinit var parentLayout: FrameLayout
    private lateinit var contentView: View
    /**
     * Read from the arguments in onCreateView; setOrientation writes the new orientation back into
     * it.
     */
    private lateinit var configuration: GpmWebViewConfiguration
    private lateinit var webView: WebView
    /**
     * Assigned only in onCreateWindow, right after subWebViewActive is set, so getWebView never
     * reads it before it exists.
     */
    private lateinit var subWebView: WebView
    /**
     * Consulted first by handleUrlLoading so that configured scheme prefixes win over all other
     * URL handling.
     */
    private lateinit var listener: WebViewListener
    private lateinit var closeButton: View
    private lateinit var backButton: View
    private lateinit var forwardButton: View
    private lateinit var titleView: TextView
    private lateinit var navigationBar: View

    /**
     * True from the end of onCreateView until onDestroy; isActive reports it.
     */
    private var active: Boolean = false
    /**
     * Selects which WebView getWebView returns, and so what every navigation, script and load call
     * acts on.
     */
    private var subWebViewActive: Boolean = false
    /**
     * Fixed title from the configuration; when it is non-empty it takes precedence over page
     * titles.
     */
    private var titleText: String? = null
    /**
     * Set in onPageStarted and cleared at the end of onPageFinished, so a finish with no matching
     * start raises no PAGE_LOAD and injects no script; the main and child clients share this one
     * field.
     */
    private var isPageStarted: Boolean = false
    /**
     * Pending callback of the single-Uri chooser path, cleared once onActivityResult answers it.
     */
    private var fileUploadMessage: ValueCallback<Uri>? = null
    private var fileUploadPathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen translucent theme with no title bar, so the dialog covers the screen and the
        // popup margins show what lies behind.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        parentLayout = FrameLayout(activity)
        // The configuration must be present in the arguments; if it is missing or of another type,
        // the cast throws.
        configuration = arguments.getSerializable(BUNDLE_KEY_CONFIGURATION) as GpmWebViewConfiguration

        // Only POPUP uses the popup layout; every other style gets the full layout.
        val layoutId = when (configuration.style) {
            GpmWebViewStyle.POPUP -> R.layout.fragment_web_popup
            else -> R.layout.fragment_web
        }
        val view = inflater.inflate(layoutId, container, false)

        // Both run before webView is assigned, so the updateStepButtonEnabled call inside
        // setNavigationBar returns early at this point.
        setCloseButton(view)
        setNavigationBar(view)

        parentLayout.addView(view)

        webView = view.findViewById(R.id.webview)

        // Clearing happens before any load, so the first page already starts without cookies or
        // cache.
        if (configuration.isClearCookie) {
            clearCookies(view.context)
        }
        if (configuration.isClearCache) {
            // Passing true also removes the cached files on disk, not just the in-memory cache.
            webView.clearCache(true)
            webView.clearHistory()
        }

        webView.webViewClient = GpmWebViewClient()
        webView.webChromeClient = GpmWebChromeClient()

        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // onCreateWindow checks this same setting before it creates a child window.
        webView.settings.setSupportMultipleWindows(configuration.supportMultipleWindows)
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.allowFileAccess = true
        webView.settings.allowContentAccess = true
        if (!TextUtils.isEmpty(configuration.userAgentString)) {
            webView.settings.userAgentString = configuration.userAgentString
        }
        // Blocks http subresources on https pages.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        listener = object : WebViewListener {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (configuration.schemeCommandList?.any { url.startsWith(it) } != true) return false
                WebViewManager.raiseCallback(GpmWebViewCallbackType.SCHEME, url, null)
                return true
            }
        }
        // Any load type other than the HTML_STRING value, including a missing one, falls through
        // to loading the URL.
        when (arguments.getString(BUNDLE_KEY_LOAD_TYPE)) {
            WebViewLoadType.HTML_STRING.value -> {
                // The markup is base64-encoded so that characters such as # and % are not read as
                // URL syntax by loadData; toByteArray yields UTF-8, matching the declared charset.
                // A missing HTML string throws at the !! operator.
                webView.loadData(Base64.encodeToString(arguments.getString(BUNDLE_KEY_HTML_STRING)!!.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")
            }
            else -> {
                // The URL must be present when the HTML path is not taken, or !! throws.
                webView.loadUrl(arguments.getString(BUNDLE_KEY_URL)!!)
            }
        }

        webView.setDownloadListener(downloadListener)

        // 팝업일때 너비,높이값 처리
        val defaultX = 50
        val defaultY = 50
        val defaultMarginsTop = 0
        val defaultMarginsLeft = 0
        val defaultMarginsRight = 0
        val defaultMarginsBottom = 0

        var marginsTop = defaultMarginsTop
        var marginsLeft = defaultMarginsLeft
        var marginsRight = defaultMarginsRight
        var marginsBottom = defaultMarginsBottom

        if (configuration.style == GpmWebViewStyle.POPUP) {

            // Without a configured position the popup sits 50 px from the left and top.
            val posX = if (configuration.hasPosition) configuration.positionX else defaultX
            val posY = if (configuration.hasPosition) configuration.positionY else defaultY

            marginsLeft = posX
            marginsTop = posY
            // Default right and bottom insets, used when neither size nor margins are configured.
            marginsRight = POPUP_MARGIN
            marginsBottom = POPUP_MARGIN

            // Right and bottom are derived so that the content has the requested size: for a
            // 1080x1920 decor view, a position of 50,50 and a size of 600x800, right = 1080-600-50
            // = 430 and bottom = 1920-800-50 = 1070.
            if (configuration.hasSize) {
                val rootView = activity.window.decorView
                val rootWidth = rootView.width
                val rootHeight = rootView.height

                marginsRight = rootWidth - configuration.sizeWidth - posX
                marginsBottom = rootHeight - configuration.sizeHeight - posY
            }

            // Explicit margins replace everything computed from position and size.
            if (configuration.hasMargins) {
                marginsLeft = configuration.marginsLeft
                marginsTop = configuration.marginsTop
                marginsRight = configuration.marginsRight
                marginsBottom = configuration.marginsBottom
            }
        }

        // After addView the content's params are FrameLayout.LayoutParams, because addView
        // converts any other kind, so the margins take effect.
        val layoutParams = view.layoutParams as FrameLayout.LayoutParams?
        layoutParams?.setMargins(marginsLeft, marginsTop, marginsRight, marginsBottom)

        setOrientation(configuration.orientation)

        // Kept for the later position, size and margin setters and for the x, y, width and height
        // getters.
        contentView = view
        active = true
        subWebViewActive = false

        return parentLayout
    }

    /**
     * Every public navigation and script method goes through this, so it acts on the child window
     * while one is open.
     */
    private fun getWebView(): WebView {
        return if (!subWebViewActive) webView else subWebView
    }

    /**
     * In a child window, the button asks the page to close itself so that
     * GpmWebChromeClient.onCloseWindow can detach it, then raises MULTI_WINDOW_CLOSE; otherwise it
     * removes the fragment, provided it is still attached to an activity.
     */
    private fun setCloseButton(view: View) {
        closeButton = view.findViewById(R.id.close_button)
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (subWebViewActive) {
                    evaluateJavaScript("window.close();")
                    updateStepButtonEnabled()
                    subWebViewActive = false

                    WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_CLOSE, null, null)
                } else {
                    if (activity != null) close(activity)
                }
            }
        })
    }

    /**
     * Visibility of the bar and of each button comes from the configuration; a hidden bar hides
     * the buttons with it.
     */
    private fun setNavigationBar(view: View) {
        titleView = view.findViewById(R.id.title_view)
        backButton = view.findViewById(R.id.back_button)
        forwardButton = view.findViewById(R.id.forward_button)
        navigationBar = view.findViewById(R.id.navigation_bar)

        navigationBar.visibility = if (configuration.isNavigationBarVisible) View.VISIBLE else View.GONE
        backButton.visibility = if (configuration.isBackButtonVisible) View.VISIBLE else View.GONE
        forwardButton.visibility = if (configuration.isForwardButtonVisible) View.VISIBLE else View.GONE

        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        forwardButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onForwardPressed()
            }
        })

        // Shows the configured title, or nothing if it is empty, until onReceivedTitle supplies a
        // page title.
        titleText = configuration.title
        updateTitleTextView(null)
        updateStepButtonEnabled()

        navigationBar.setBackgroundColor(configuration.navigationBarColor)
    }

    /**
     * Removes every cookie in the app-wide CookieManager, not just this page's cookies, then
     * flushes the change to storage.
     */
    fun clearCookies(context: Context) {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    /**
     * The flags are reset first so that getWebView falls back to the main WebView; the child is
     * destroyed before the main one that contains it.
     */
    override fun onDestroy() {
        active = false
        subWebViewActive = false
        if (::subWebView.isInitialized) subWebView.destroy()
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()

        Logger.d(TAG, "onDestroy")
        WebViewManager.closeProcess(null)
    }

    override fun onResume() {
        super.onResume()
        // The listener is set in onResume, once the dialog exists; BACK is consumed on both down
        // and up, but it acts only on down, so one press moves one step.
        dialog?.setOnKeyListener { _, i, keyEvent ->
            if (i == KeyEvent.KEYCODE_BACK) {
                if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                    onBackPressed()
                }
                true
            } else {
                false
            }
        }
    }

    /**
     * The script's result is discarded.
     */
    fun evaluateJavaScript(jsString: String) {
        getWebView().evaluateJavascript(jsString, ValueCallback<String> { })
    }

    fun canGoBack(): Boolean {
        return getWebView().canGoBack()
    }

    fun canGoForward(): Boolean {
        return getWebView().canGoForward()
    }

    /**
     * Unlike onBackPressed, this raises no GO_BACK callback; a pending load is stopped before the
     * history moves.
     */
    fun goBack() {
        val webView = getWebView()
        if (webView.canGoBack()) {
            webView.stopLoading()
            webView.goBack()
        }
    }

    fun goForward() {
        val webView = getWebView()
        if (webView.canGoForward()) {
            webView.stopLoading()
            webView.goForward()
        }
    }

    /**
     * Acts in order of priority: go back in history and raise GO_BACK; otherwise close an open
     * child window; otherwise remove the fragment.
     */
    private fun onBackPressed() {
        val webView = getWebView()
        if (webView.canGoBack()) {
            webView.stopLoading()
            webView.goBack()

            WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_BACK, null, null)
        } else if (subWebViewActive) {
            evaluateJavaScript("window.close();")
            updateStepButtonEnabled()
            subWebViewActive = false
        } else {
            if (activity != null) close(activity)
        }
    }

    /**
     * A no-op when there is no forward history; otherwise it raises GO_FORWARD after moving.
     */
    private fun onForwardPressed() {
        val webView = getWebView()
        if (webView.canGoForward()) {
            webView.stopLoading()
            webView.goForward()

            WebViewManager.raiseCallback(GpmWebViewCallbackType.GO_FORWARD, null, null)
        }
    }

    /**
     * Can run before onCreateView finishes, hence the isInitialized guards; a disabled button is
     * dimmed to an alpha of 0.3 and an enabled one is shown at 1.0.
     */
    private fun updateStepButtonEnabled() {
        if (!::webView.isInitialized) return
        val webView = getWebView()
        if (::backButton.isInitialized) {
            backButton.isEnabled = webView.canGoBack()
            backButton.alpha = if (backButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
        }
        if (::forwardButton.isInitialized) {
            forwardButton.isEnabled = webView.canGoForward()
            forwardButton.alpha = if (forwardButton.isEnabled) BUTTON_ENABLE_ALPHA else BUTTON_DISABLE_ALPHA
        }
    }

    /**
     * A non-empty configured title always wins; a null page title with no configured title clears
     * the text.
     */
    private fun updateTitleTextView(title: String?) {
        if (::titleView.isInitialized) {
            titleView.text = if (!TextUtils.isEmpty(titleText)) titleText else title
        }
    }

    fun isActive(): Boolean {
        return active
    }

    /**
     * Moves the content through its x and y properties without touching its margins.
     */
    fun setPosition(x: Int, y: Int) {
        contentView.x = x.toFloat()
        contentView.y = y.toFloat()
        contentView.requestLayout()
    }

    /**
     * Changes only the width and height and keeps the current margins.
     */
    fun setSize(width: Int, height: Int) {
        val layoutParams = contentView.layoutParams
        layoutParams?.width = width
        layoutParams?.height = height
        contentView.requestLayout()
    }

    /**
     * Resets the size to MATCH_PARENT so that the margins alone define the box, which undoes an
     * earlier setSize.
     */
    fun setMargins(marginsLeft: Int, marginsTop: Int, marginsRight: Int, marginsBottom: Int) {
        val layoutParams = contentView.layoutParams as FrameLayout.LayoutParams?
        layoutParams?.width = FrameLayout.LayoutParams.MATCH_PARENT
        layoutParams?.height = FrameLayout.LayoutParams.MATCH_PARENT
        layoutParams?.setMargins(marginsLeft, marginsTop, marginsRight, marginsBottom)

        contentView.requestLayout()
    }

    /**
     * The position inside parentLayout, meaning layout position plus translation, truncated to
     * Int.
     */
    val x: Int
        get() = contentView.x.toInt()

    val y: Int
        get() = contentView.y.toInt()

    /**
     * The measured size, which is 0 until the content has been laid out.
     */
    val width: Int
        get() = contentView.width

    val height: Int
        get() = contentView.height

    /**
     * Loads into the child window when one is active.
     */
    fun loadUrl(url: String) {
        getWebView().loadUrl(url)
    }

    /**
     * Each request code answers its own pending callback exactly once and then clears it; on the
     * newer path parseResult yields null when the user cancels, and the older path passes null
     * unless the result is RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == FILECHOOSER_REQUEST_CODE_LOLLIPOP) {
            fileUploadPathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
            fileUploadPathCallback = null
        } else if (requestCode == FILECHOOSER_REQUEST_CODE) {
            fileUploadMessage?.onReceiveValue(if (resultCode == Activity.RESULT_OK) intent?.data else null)
            fileUploadMessage = null
        }
    }

    /**
     * The stored value is updated even when no activity is attached; codes other than those listed
     * map to SCREEN_ORIENTATION_UNSPECIFIED.
     */
    fun setOrientation(value: Int) {
        configuration.orientation = value

        val orientation = when (value) {
            1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            3 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            4 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            8 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            12 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            13 -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        activity?.requestedOrientation = orientation
    }

    /**
     * Each read builds a new listener. It forwards the WebView's cookies and user agent so the
     * download request carries the same session, guesses the file name from the URL, the
     * disposition and the MIME type, and saves the file to the public Downloads folder with a
     * notification when it completes.
     */
    private val downloadListener: DownloadListener
        get() = DownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimeType)
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url))
            request.addRequestHeader("User-Agent", userAgent)
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType))

            val dm = contentView.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
        }

    /**
     * Instantiated for the main WebView and for every child window; each instance keeps its own
     * start time.
     */
    inner class GpmWebViewClient : WebViewClient() {
        private var pageStartedTime: Long = 0

        /**
         * Refreshes the button state as soon as navigation begins, so the history shown is up to
         * date.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            pageStartedTime = System.currentTimeMillis()
            updateStepButtonEnabled()
            isPageStarted = true
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Logs the load time, raises PAGE_LOAD for a non-empty URL and then injects the configured
         * script into the view that finished, which may be a child window.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            val pageFinishedTime = System.currentTimeMillis()
            Logger.d(TAG, "Page loading time: " + (pageFinishedTime - pageStartedTime) + "ms")

            if (isPageStarted) {
                updateStepButtonEnabled()
                if (!url.isNullOrEmpty()) {
                    WebViewManager.raiseCallback(GpmWebViewCallbackType.PAGE_LOAD, url, null)
                }
            }

            super.onPageFinished(view, url)

            if (isPageStarted && configuration.addJavascript != null) {
                view?.evaluateJavascript(configuration.addJavascript!!, ValueCallback<String> { })
            }

            isPageStarted = false
        }

        /**
         * Both overloads share one path, so old and new WebView versions apply the same rules.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            return handleUrlLoading(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleUrlLoading(view, url)
        }

        /**
         * Returning true stops the WebView from loading the URL. Configured scheme prefixes are
         * checked first, and http, https and javascript URLs that no prefix claims load normally.
         */
        private fun handleUrlLoading(view: WebView, url: String): Boolean {
            if (listener.shouldOverrideUrlLoading(view, url)) {
                return true
            }

            // http, https, javascript 프로토콜이 아닌 경우 링크정보를 다른 앱으로 위임하여 실행한다.
            if (!URLUtil.isNetworkUrl(url) && !URLUtil.isJavaScriptUrl(url)) {
                // intent: URLs are parsed with BROWSABLE added and with component and selector
                // cleared, so only implicit resolution is used; if the named package has no launch
                // intent, its market details page is opened instead. Any exception returns false
                // and leaves the URL to the WebView.
                if (url.startsWith("intent:")) {
                    return try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        if (intent.getPackage() == null || view.context.packageManager.getLaunchIntentForPackage(intent.getPackage()!!) != null) {
                            view.context.startActivity(intent)
                        } else {
                            val uri = Uri.parse("market://details?id=" + intent.getPackage()!!)
                            view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        }
                        true
                    } catch (ex: Exception) {
                        Logger.d(TAG, "Exception : " + ex.message)
                        false
                    }

                } else if (url.startsWith("market://")) {
                    // A missing handler for market links is swallowed by returning true, while a
                    // malformed URI returns false.
                    return try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        if (intent != null) {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null
                            view.context.startActivity(intent)
                        }
                        true
                    } catch (e: URISyntaxException) {
                        Logger.d(TAG, "URISyntaxException : " + e.message)
                        false
                    } catch (e: ActivityNotFoundException) {
                        Logger.d(TAG, "ActivityNotFoundException : " + e.message)
                        true
                    }

                } else {
                    // Any other scheme, such as tel: or mailto:, is offered to other apps as
                    // ACTION_VIEW; a missing handler still cancels the load.
                    return try {
                        val uri = Uri.parse(url)
                        view.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        true
                    } catch (e: URISyntaxException) {
                        Logger.d(TAG, "URISyntaxException : " + e.message)
                        false
                    } catch (e: ActivityNotFoundException) {
                        Logger.d(TAG, "ActivityNotFoundException : " + e.message)
                        true
                    }

                }
            }

            return false
        }

        /**
         * Load errors are only logged and then passed to the default handling.
         */
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError) {
            Logger.d(TAG, "onReceivedError(url :${request?.url}, errorCode : ${error.errorCode}, description : ${error.description})")
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            Logger.d(TAG, "onReceivedHttpError(url : ${request?.url}, code : ${errorResponse?.statusCode})")
            super.onReceivedHttpError(view, request, errorResponse)
        }
    }

    /**
     * One instance serves the main WebView and is passed on to every child window.
     */
    inner class GpmWebChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            updateTitleTextView(title)
        }

        /**
         * Detaches the closing window from the WebView it was added to in onCreateWindow, switches
         * control back to the main WebView and destroys the window.
         */
        override fun onCloseWindow(window: WebView?) {
            super.onCloseWindow(window)
            (window?.parent as? WebView)?.removeView(window)
            subWebViewActive = false
            window?.destroy()
            updateStepButtonEnabled()
        }

        /**
         * A child window is created only when the main WebView allows multiple windows, and it
         * fills the WebView that asked for it. It gets the same clients, so nested windows work
         * the same way, and it is handed back through the transport message. Without support, the
         * default handling creates no window.
         */
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            return if (webView.settings.supportMultipleWindows()) {
                subWebViewActive = true
                subWebView = WebView(activity)
                subWebView.settings.javaScriptEnabled = true
                subWebView.settings.javaScriptCanOpenWindowsAutomatically = true
                subWebView.settings.setSupportMultipleWindows(configuration.supportMultipleWindows)
                if (!TextUtils.isEmpty(configuration.userAgentString)) {
                    subWebView.settings.userAgentString = configuration.userAgentString
                }
                subWebView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                view?.addView(subWebView)
                subWebView.webViewClient = GpmWebViewClient()
                subWebView.webChromeClient = this
                val transport = resultMsg?.obj as WebView.WebViewTransport
                transport.setWebView(subWebView)
                resultMsg?.sendToTarget()

                WebViewManager.raiseCallback(GpmWebViewCallbackType.MULTI_WINDOW_OPEN, null, null)

                true
            } else {
                super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPermissionRequest(request: PermissionRequest) {
            // Asks the user; Allow grants every requested resource, while Deny and cancelling the
            // dialog both deny.
            AlertDialog.Builder(activity)
                .setMessage(getString(R.string.permission_request, request.origin, request.resources.joinToString()))
                .setPositiveButton(R.string.allow) { _, _ -> request.grant(request.resources) }
                .setNegativeButton(R.string.deny) { _, _ -> request.deny() }
                .setOnCancelListener { request.deny() }
                .show()
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPermissionRequestCanceled(request: PermissionRequest) {
            super.onPermissionRequestCanceled(request)
        }

        /**
         * Older chooser path: offers any openable file and answers through
         * FILECHOOSER_REQUEST_CODE in onActivityResult.
         */
        @SuppressLint("IntentReset")
        override fun openFileChooser(uploadFile: ValueCallback<Uri>, acceptType: String, capture: String) {
            fileUploadMessage = uploadFile
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            this@WebViewFragment.startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_REQUEST_CODE)
        }

        /**
         * Answers any earlier callback with null before storing the new one, so no request is left
         * unanswered; if no activity can handle the intent, it clears the callback and returns
         * false.
         */
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                                       fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            fileUploadPathCallback?.onReceiveValue(null)
            fileUploadPathCallback = filePathCallback

            val intent = fileChooserParams.createIntent()
            try {
                this@WebViewFragment.startActivityForResult(intent, FILECHOOSER_REQUEST_CODE_LOLLIPOP)
            } catch (e: ActivityNotFoundException) {
                fileUploadPathCallback = null
                return false
            }
            return true
        }
    }

    companion object {
        private const val TAG = "WebViewFragment"

        const val BUNDLE_KEY_URL = "url"
        const val BUNDLE_KEY_HTML_STRING = "htmlString"
        const val BUNDLE_KEY_LOAD_TYPE = "loadType"
        const val BUNDLE_KEY_CONFIGURATION = "configuration"
        /**
         * Alpha values of the navigation buttons, as set by updateStepButtonEnabled.
         */
        const val BUTTON_ENABLE_ALPHA = 1.0f
        const val BUTTON_DISABLE_ALPHA = 0.3f
        const val POPUP_MARGIN = 50
        /**
         * The two codes tell onActivityResult which chooser path to answer.
         */
        const val FILECHOOSER_REQUEST_CODE = 1001
        const val FILECHOOSER_REQUEST_CODE_LOLLIPOP = 1002

        /**
         * Shows the fragment under TAG, which close uses to find it again.
         */
        fun open(activity: Activity, bundle: Bundle): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.arguments = bundle
            fragment.show(activity.fragmentManager.beginTransaction(), TAG)
            return fragment
        }

        /**
         * Removes whichever fragment is registered under TAG, and does nothing if there is none.
         */
        fun close(activity: Activity) {
            val fragment = activity.fragmentManager.findFragmentByTag(TAG)
            if( fragment != null ) {
                val fragmentTransaction = activity.fragmentManager.beginTransaction()
                fragmentTransaction.remove(fragment)
                fragmentTransaction.commit()
            }
        }
    }
}
