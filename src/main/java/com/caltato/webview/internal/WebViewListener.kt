/*
 * Hook to claim a URL before loading; returning true means it's handled.
 */
package com.caltato.webview.internal

import android.webkit.WebView

interface WebViewListener {
    fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
}
