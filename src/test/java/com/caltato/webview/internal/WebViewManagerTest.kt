/*
 * Drives WebViewManager and the WebViewFragment it opens under Robolectric, checking what a host
 * can see: recorded callbacks, the WebView's loaded URL or data, bar views, popup placement,
 * navigation, new windows, outside intents, downloads, choosers, permission prompts and custom
 * tabs. Each test opens a view, then idles the main looper so fragment transactions and layout
 * finish before views are looked up. No real page loads, so WebView events are fired by hand
 * through the shadow's webViewClient and webChromeClient. assertClosed expects CLOSE as the last
 * event and no fragment left under the WebViewFragment tag.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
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
import com.caltato.webview.GpmSafeBrowsingConfiguration
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewCallbackType.*
import com.caltato.webview.GpmWebViewConfiguration.Builder
import com.caltato.webview.GpmWebViewStyle
import com.caltato.webview.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WebViewManagerTest {
    private val url = "https://example.com/"
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity and an empty
     * events list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Keeps only type and data; the open helper discards the error argument.
     */
    private val events = mutableListOf<Pair<GpmWebViewCallbackType, String?>>()
    private lateinit var fragment: WebViewFragment
    /**
     * Getters, so they re-read whichever fragment the last open produced; using them before open
     * throws, since fragment is lateinit.
     */
    private val webView get() = fragment.view.findViewById<WebView>(R.id.webview)
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    private fun open(configuration: Builder = Builder()) {
        // Every callback is appended in order, so events.last() is always the newest event.
        fragment = WebViewManager.showUrl(activity, url, configuration.build()) { type, data, _ -> events.add(type to data) }
        idle()
    }

    /**
     * Runs the tasks posted to the main looper, such as fragment transactions and work queued by
     * clicks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun view(id: Int): View = fragment.view.findViewById(id)

    private fun click(id: Int) {
        view(id).performClick()
        idle()
    }

    private fun assertClosed() {
        // Closing must raise CLOSE without data, remove the tagged fragment and leave isActive
        // false.
        assertEquals(CLOSE to null, events.last())
        assertNull(activity.fragmentManager.findFragmentByTag("WebViewFragment"))
        assertFalse(fragment.isActive())
    }

    @Test
    fun opensUrlFullScreenAsConfigured() {
        // The cookie is set before opening so the test can see isClearCookie(true) remove it.
        CookieManager.getInstance().setCookie(url, "session=1")
        open(Builder().title("Title").userAgentString("agent").isClearCookie(true).isClearCache(true)
            .navigationBarColor(Color.RED).isBackButtonVisible(false).isForwardButtonVisible(true).addJavascript("init()"))

        assertEquals(listOf(OPEN to null), events)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals("agent", webView.settings.userAgentString)
        // The builder never sets mixed content, yet the test expects MIXED_CONTENT_NEVER_ALLOW.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertNull(CookieManager.getInstance().getCookie(url))
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertEquals(Color.RED, (view(R.id.navigation_bar).background as ColorDrawable).color)
        assertEquals(View.GONE, view(R.id.back_button).visibility)
        assertEquals(View.VISIBLE, view(R.id.forward_button).visibility)
        // A title fixed in the configuration wins over the page's own title.
        chrome.onReceivedTitle(webView, "Page")
        assertEquals("Title", (view(R.id.title_view) as TextView).text)

        // PAGE_LOAD carries the finished URL, and the configured script is evaluated at the finish
        // event.
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
        assertEquals(PAGE_LOAD to url, events.last())
        assertEquals("init()", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun showsPageTitleAndHidesBarWhenConfigured() {
        // With no fixed title the page title shows; by default back is visible and forward hidden.
        open(Builder().isNavigationBarVisible(false))

        chrome.onReceivedTitle(webView, "Page")
        assertEquals("Page", (view(R.id.title_view) as TextView).text)
        assertEquals(View.GONE, view(R.id.navigation_bar).visibility)
        assertEquals(View.VISIBLE, view(R.id.back_button).visibility)
        assertEquals(View.GONE, view(R.id.forward_button).visibility)
    }

    @Test
    fun opensHtmlString() {
        // Holds % and #, which have special meaning in a data: URL; the test expects base64, which
        // decodes back to the exact text.
        val html = "<p>50% #1</p>"
        fragment = WebViewManager.showHtmlString(activity, html, Builder().build()) { type, data, _ -> events.add(type to data) }
        idle()

        assertEquals(listOf(OPEN to null), events)
        val loaded = shadowOf(webView).lastLoadData
        assertEquals("base64", loaded.encoding)
        assertEquals(html, String(Base64.decode(loaded.data, Base64.DEFAULT)))
    }

    @Test
    fun placesPopupFromConfigurationAndMovesIt() {
        val root = activity.window.decorView
        fun placed(configuration: Builder): List<Int> {
            open(configuration.style(GpmWebViewStyle.POPUP))
            val popup = (fragment.view as ViewGroup).getChildAt(0)
            assertNotNull(popup.findViewById(R.id.webview))
            val params = popup.layoutParams as FrameLayout.LayoutParams
            return listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
        }

        // With no placement in the configuration, the popup sits 50 in from every edge.
        assertEquals(listOf(50, 50, 50, 50), placed(Builder()))
        // Closed between placements so each open builds a fresh popup.
        WebViewFragment.close(activity)
        // A position alone sets the left and top margins; right and bottom keep the default 50.
        assertEquals(listOf(10, 20, 50, 50), placed(Builder().hasPosition(true).positionX(10).positionY(20)))
        WebViewFragment.close(activity)
        // With position and size, right margin = root width − width − x; a 480-wide root gives 480
        // − 100 − 10 = 370.
        assertEquals(listOf(10, 20, root.width - 100 - 10, root.height - 200 - 20),
            placed(Builder().hasPosition(true).positionX(10).positionY(20).hasSize(true).sizeWidth(100).sizeHeight(200)))
        WebViewFragment.close(activity)
        // Explicit margins win over the position: positionX 10 is ignored and 1, 2, 3, 4 are used
        // as given.
        assertEquals(listOf(1, 2, 3, 4),
            placed(Builder().hasPosition(true).positionX(10).hasMargins(true).marginsLeft(1).marginsTop(2).marginsRight(3).marginsBottom(4)))

        // Margins 5, 6, 7, 8 give x 5, y 6, width root.width − 12 (5 + 7) and height root.height −
        // 14 (6 + 8).
        fragment.setMargins(5, 6, 7, 8)
        idle()
        assertEquals(listOf(5, 6, root.width - 12, root.height - 14), listOf(fragment.x, fragment.y, fragment.width, fragment.height))
        // Size and position set after margins replace them, giving a 100 × 120 box at 30, 40.
        fragment.setSize(100, 120)
        fragment.setPosition(30, 40)
        idle()
        assertEquals(listOf(30, 40, 100, 120), listOf(fragment.x, fragment.y, fragment.width, fragment.height))
    }

    @Test
    fun barButtonsGoBackAndForwardWhenPossible() {
        open(Builder().isForwardButtonVisible(true))
        // With no history yet, a page start leaves back disabled.
        client.onPageStarted(webView, url, null)
        assertFalse(view(R.id.back_button).isEnabled)
        // Two entries put the current page second, so after the finish event back is enabled and
        // forward is not.
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).pushEntryToHistory(url + "next")
        client.onPageFinished(webView, url + "next")
        assertTrue(view(R.id.back_button).isEnabled)
        assertFalse(view(R.id.forward_button).isEnabled)

        // Back raises GO_BACK; the shadow now has an entry ahead, so the next start event enables
        // forward and disables back.
        click(R.id.back_button)
        assertEquals(GO_BACK to null, events.last())
        client.onPageStarted(webView, url, null)
        assertFalse(view(R.id.back_button).isEnabled)
        assertTrue(view(R.id.forward_button).isEnabled)

        click(R.id.forward_button)
        assertEquals(GO_FORWARD to null, events.last())
        // One goForward call shows the forward click reached the WebView.
        assertEquals(1, shadowOf(webView).goForwardInvocations)
    }

    @Test
    fun backKeyGoesBackThenClosesWithoutHistory() {
        open()
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).pushEntryToHistory(url + "next")
        // The key goes to the fragment's dialog, which is where the fragment handles it.
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)

        // The first press has history behind it, so it navigates back and keeps the view open.
        fragment.dialog.dispatchKeyEvent(back)
        assertEquals(GO_BACK to null, events.last())
        assertTrue(fragment.isActive())

        // The shadow's history now sits on its first entry, so this press closes the view.
        fragment.dialog.dispatchKeyEvent(back)
        idle()
        assertClosed()
    }

    @Test
    fun closeButtonClosesView() {
        open()
        click(R.id.close_button)
        assertClosed()
    }

    @Test
    fun newWindowOpensSubViewThatCloseButtonCloses() {
        open(Builder().supportMultipleWindows(true))
        // The handler target lets the message be sent; onCreateWindow is expected to put its new
        // WebView into this transport.
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = webView.WebViewTransport()

        // Returning true tells the WebView the new window was created.
        assertTrue(chrome.onCreateWindow(webView, false, true, message))
        assertEquals(MULTI_WINDOW_OPEN to null, events.last())
        val subWebView = (message.obj as WebView.WebViewTransport).webView
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT to ViewGroup.LayoutParams.MATCH_PARENT,
            subWebView.layoutParams.width to subWebView.layoutParams.height)
        // While a sub-window is open, loadUrl goes to it, not to the main WebView.
        fragment.loadUrl(url + "sub")
        assertEquals(url + "sub", shadowOf(subWebView).lastLoadedUrl)

        // The close button first closes only the sub-window: MULTI_WINDOW_CLOSE is raised,
        // window.close() runs in it, and the fragment stays open; loads then go back to the main
        // view.
        click(R.id.close_button)
        assertEquals(MULTI_WINDOW_CLOSE to null, events.last())
        assertEquals("window.close();", shadowOf(subWebView).lastEvaluatedJavascript)
        assertTrue(fragment.isActive())
        fragment.loadUrl(url + "main")
        assertEquals(url + "main", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun handsOtherSchemesToOtherApps() {
        open()
        val app = ComponentName("com.other.app", "com.other.app.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(app)
        shadowOf(activity.packageManager).addIntentFilterForActivity(app,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        fun opened(link: String): Intent? {
            assertTrue(client.shouldOverrideUrlLoading(webView, link))
            return shadowOf(activity).nextStartedActivity
        }

        val installed = opened("intent://open#Intent;scheme=other;package=com.other.app;end")!!
        assertEquals("com.other.app", installed.`package`)
        assertEquals(Uri.parse("other://open"), installed.data)
        assertEquals(Uri.parse("market://details?id=com.missing.app"),
            opened("intent://open#Intent;scheme=other;package=com.missing.app;end")!!.data)
        // market: links go out as they are; any other scheme, such as tel:, is opened as
        // ACTION_VIEW.
        assertEquals(Uri.parse("market://details?id=com.x"), opened("market://details?id=com.x")!!.data)
        val other = opened("tel:123")!!
        assertEquals(Intent.ACTION_VIEW to Uri.parse("tel:123"), other.action to other.data)

        // http(s) and javascript: URLs stay in the WebView and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, url + "page"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "javascript:go()"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Starts now fail when no activity resolves; the client must still report these URLs as
        // handled instead of throwing.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.x"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"))
    }

    @Test
    fun downloadBecomesDownloadManagerRequest() {
        val file = url + "files/report.pdf"
        // The cookie is set for the file's URL so the download request can carry it.
        CookieManager.getInstance().setCookie(file, "session=1")
        open()

        // Content-Disposition supplies the title report.pdf; the user agent given here becomes the
        // User-Agent header.
        shadowOf(webView).downloadListener.onDownloadStart(file, "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Index 0 is the first, and here only, enqueued request.
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse(file), request.uri)
        assertEquals("report.pdf", request.title)
        assertTrue(request.requestHeaders.map { it.first to it.second }
            .containsAll(listOf("cookie" to "session=1", "User-Agent" to "agent")))
    }

    /**
     * ShadowFileChooserParams supplies parseResult, which turns a RESULT_OK intent's data into a
     * one-element array.
     */
    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun chosenFileReachesPage() {
        open()
        var chosen: Array<Uri>? = null
        // Fills every abstract member of FileChooserParams so it can be instantiated.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }

        // Returning true tells the WebView the chooser is shown and the callback will be answered.
        assertTrue(chrome.onShowFileChooser(webView, { chosen = it }, params))
        val file = Uri.parse("content://files/1")
        // The result is delivered to whatever intent the fragment started, so the test doesn't
        // depend on its request code.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), chosen)
    }

    @Test
    fun hostCallsActOnOpenView() {
        open()
        fragment.evaluateJavaScript("go()")
        fragment.loadUrl(url + "next")
        // The assert below pins the value 4 to SCREEN_ORIENTATION_LANDSCAPE on the activity.
        fragment.setOrientation(4)

        assertEquals("go()", shadowOf(webView).lastEvaluatedJavascript)
        assertEquals(url + "next", shadowOf(webView).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun grantsPagePermissionRequestsOnlyWhenUserAllows() {
        open()
        // Gets the granted resource list or the word deny, in the order the answers arrive.
        val answers = mutableListOf<Any>()
        fun request() = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(url)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers.add(resources.toList()) }
            override fun deny() { answers.add("deny") }
        }
        fun answer(button: Int) {
            // Each request opens an alert naming the page origin; the clicked button settles the
            // request.
            chrome.onPermissionRequest(request())
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains(url))
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            idle()
        }

        answer(AlertDialog.BUTTON_POSITIVE)
        answer(AlertDialog.BUTTON_NEGATIVE)
        // Positive grants exactly the resources requested; negative denies.
        assertEquals(listOf(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), "deny"), answers)
    }

    @Test
    fun schemeCommandRaisesSchemeInsteadOfLoading() {
        open(Builder().schemeCommandList(listOf("game://")))

        // A URL starting with a listed scheme is raised as SCHEME with the full URL, and is
        // neither loaded nor passed to another app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "game://reward?id=1"))
        assertEquals(SCHEME to "game://reward?id=1", events.last())
        assertNull(shadowOf(activity).nextStartedActivity)
        // A listed scheme appearing later in an ordinary URL does not count.
        assertFalse(client.shouldOverrideUrlLoading(webView, url + "game://"))
    }

    @Test
    fun appliesConfiguredOrientationOnOpen() {
        // The configured value 12 is expected to become sensor landscape as the view opens.
        open(Builder().orientation(12))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun legacyFileChooserGetsChosenFileOrNull() {
        open()
        // openFileChooser is not part of WebChromeClient's public API, so the cast reaches the
        // fragment's own client to call it directly.
        val chooser = chrome as WebViewFragment.GpmWebChromeClient
        val chosen = mutableListOf<Uri?>()
        val file = Uri.parse("content://files/1")
        fun answer(resultCode: Int, data: Intent?) {
            // Each call starts a new chooser, and its result goes to the intent the fragment
            // started last.
            chooser.openFileChooser({ chosen.add(it) }, "*/*", "")
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        }

        answer(Activity.RESULT_OK, Intent().setData(file))
        answer(Activity.RESULT_CANCELED, null)
        // RESULT_OK with data yields the file and a cancel yields null, so the callback is
        // answered either way.
        assertEquals(listOf(file, null), chosen)
    }

    @Test
    fun safeBrowsingOpensCustomTabWithToolbarColour() {
        // No fragment opens and no callback is raised for a custom tab.
        WebViewManager.showSafeBrowsing(activity, url, GpmSafeBrowsingConfiguration.Builder().navigationBarColor(Color.BLACK).build())

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(url), intent.action to intent.data)
        // Only the key's presence is checked, since the session binder is null.
        assertTrue(intent.extras!!.containsKey("android.support.customtabs.extra.SESSION"))
        assertEquals(Color.BLACK, intent.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0))
    }
}
