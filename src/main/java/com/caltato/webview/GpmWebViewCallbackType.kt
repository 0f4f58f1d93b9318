/*
 * Names web view callback events, each mapped to a distinct integer code from 0 to 8.
 */
package com.caltato.webview

enum class GpmWebViewCallbackType(val value: Int) {
    OPEN(0),
    CLOSE(1),
    PAGE_LOAD(2),
    MULTI_WINDOW_OPEN(3),
    MULTI_WINDOW_CLOSE(4),
    SCHEME(5),
    GO_BACK(6),
    GO_FORWARD(7),
    EXECUTE_JAVASCRIPT(8)
}
