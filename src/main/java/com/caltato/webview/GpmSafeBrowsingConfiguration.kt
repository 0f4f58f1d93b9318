/*
 * Holds one Serializable navigation bar color, built only through the nested Builder since the
 * constructor is private.
 */
package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

data class GpmSafeBrowsingConfiguration private constructor(
    var navigationBarColor: Int
) : Serializable {
    class Builder {
        /**
         * Default ARGB int, kept when navigationBarColor() is never called.
         */
        private var navigationBarColor = Color.parseColor("#4B96E6")
        fun navigationBarColor(navigationBarColor: Int): Builder { this.navigationBarColor = navigationBarColor; return this }
        fun build(): GpmSafeBrowsingConfiguration {
            return GpmSafeBrowsingConfiguration(
                navigationBarColor = navigationBarColor
            )
        }
    }
}
