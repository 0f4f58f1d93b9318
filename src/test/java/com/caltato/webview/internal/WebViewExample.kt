package com.caltato.webview.internal

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration
import com.caltato.webview.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Example host, standing in for the game engine's activity: opens the web view under Robolectric
 * with -Durl=... or -Dhtml=..., prints each callback, plays the page-finished event once and
 * closes the view with its close button. Not part of the plain test run; see README.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val configuration = GpmWebViewConfiguration.Builder().title("Example").build()
        val print = { type: GpmWebViewCallbackType, data: String?, error: Exception? ->
            println("callback $type data=$data error=$error")
        }
        val html = System.getProperty("html")
        // -Dhtml takes precedence over -Durl; with neither, a fixed example page is opened.
        val url = System.getProperty("url") ?: "https://example.com/"
        val fragment = if (html != null) WebViewManager.showHtmlString(activity, html, configuration, print)
                       else WebViewManager.showUrl(activity, url, configuration, print)
        // Runs the posted main-thread work so the fragment's view exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        val webView = fragment.view.findViewById<WebView>(R.id.webview)
        // Robolectric loads no page, so the start and finish events are played by hand. HTML is
        // passed as a data: URL.
        val page = if (html != null) "data:text/html," + html else url
        shadowOf(webView).webViewClient.onPageStarted(webView, page, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, page)

        fragment.view.findViewById<View>(R.id.close_button).performClick()
        // Idles again so the close runs and CLOSE is printed before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
