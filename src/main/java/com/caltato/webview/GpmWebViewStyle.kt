/*
 * Picks whether the web view fills the screen or opens as an inset popup.
 */
package com.caltato.webview

enum class GpmWebViewStyle {
    FULLSCREEN,
    POPUP
}
