/*
 * Packs the page, its load type and the configuration into a Bundle, then opens WebViewFragment
 * with it. It keeps the host's callback in one process-wide field that raiseCallback and
 * closeProcess report through. Each show call replaces that field, so later events from any
 * fragment reach the most recently given callback. OPEN is raised only after WebViewFragment.open
 * returns.
 */
package com.caltato.webview.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.caltato.webview.GpmSafeBrowsingConfiguration
import com.caltato.webview.GpmWebViewCallbackType
import com.caltato.webview.GpmWebViewConfiguration

/**
 * The host's entry: opens a WebViewFragment and hands its callbacks to the host. The host's later
 * calls go to the returned fragment itself.
 */
object WebViewManager {
    /**
     * Custom Tabs protocol keys; the browser looks for these exact strings among the VIEW intent's
     * extras.
     */
    private const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
    private const val EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"

    /**
     * Null until the first show, and null again if a show passes no callback; raiseCallback then
     * drops every event.
     */
    private var callback: ((GpmWebViewCallbackType, String?, Exception?) -> Unit)? = null

    fun showUrl(activity: Activity, url: String, configuration: GpmWebViewConfiguration,
                callback: ((GpmWebViewCallbackType, String?, Exception?) -> Unit)?): WebViewFragment {
        val bundle = Bundle()
        bundle.putString(WebViewFragment.BUNDLE_KEY_URL, url)
        return show(activity, bundle, WebViewLoadType.URL, configuration, callback)
    }

    fun showHtmlString(activity: Activity, htmlString: String, configuration: GpmWebViewConfiguration,
                       callback: ((GpmWebViewCallbackType, String?, Exception?) -> Unit)?): WebViewFragment {
        val bundle = Bundle()
        bundle.putString(WebViewFragment.BUNDLE_KEY_HTML_STRING, htmlString)
        return show(activity, bundle, WebViewLoadType.HTML_STRING, configuration, callback)
    }

    private fun show(activity: Activity, bundle: Bundle, loadType: WebViewLoadType, configuration: GpmWebViewConfiguration,
                     callback: ((GpmWebViewCallbackType, String?, Exception?) -> Unit)?): WebViewFragment {
        bundle.putString(WebViewFragment.BUNDLE_KEY_LOAD_TYPE, loadType.value)
        // putSerializable requires GpmWebViewConfiguration to stay Serializable for the bundle to
        // carry it.
        bundle.putSerializable(WebViewFragment.BUNDLE_KEY_CONFIGURATION, configuration)
        // Stored before open, so any event raised while the fragment opens already reaches this
        // callback.
        this.callback = callback
        val fragment = WebViewFragment.open(activity, bundle)
        raiseCallback(GpmWebViewCallbackType.OPEN, null, null)
        return fragment
    }

    /**
     * Opens the URL in the device's browser as a custom tab whose toolbar takes the configuration's
     * colour, with the custom-tabs extras built directly.
     */
    fun showSafeBrowsing(activity: Activity, url: String, configuration: GpmSafeBrowsingConfiguration) {
        val extras = Bundle()
        // A null session binder still puts the key into the extras, and that key is what marks the
        // intent as a custom-tab request; without it the toolbar colour is not applied.
        extras.putBinder(EXTRA_SESSION, null)
        extras.putInt(EXTRA_TOOLBAR_COLOR, configuration.navigationBarColor)
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtras(extras))
    }

    fun raiseCallback(type: GpmWebViewCallbackType, data: String?, error: Exception?) {
        callback?.invoke(type, data, error)
    }

    /**
     * Reports CLOSE with no data, passing on whatever error the caller gives, or null for a plain
     * close.
     */
    fun closeProcess(error: Exception?) {
        raiseCallback(GpmWebViewCallbackType.CLOSE, null, error)
    }
}
