/*
 * Tells the fragment whether its bundle carries a URL or HTML; value is the stored text.
 */
package com.caltato.webview.internal

enum class WebViewLoadType(val value: String) {
    URL("url"),
    HTML_STRING("htmlString")
}
