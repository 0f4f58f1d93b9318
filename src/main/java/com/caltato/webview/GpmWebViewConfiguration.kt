/*
 * Describes how a web view screen should be set up, covering layout style, cookie and cache
 * clearing, navigation bar, window placement, injected script and scheme commands, as one
 * serializable value. Callers get an instance only through the nested Builder. Its setters record
 * values in order and chain. build() then copies whatever the builder holds at that moment into a
 * new configuration.
 */
package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * The constructor is private, so the nested Builder is the only way to create an instance, and
 * every unset field takes the builder's default. The properties are var, so a built configuration
 * can still be changed afterwards. It implements java.io.Serializable, so Java serialization of an
 * instance works only if the style value and the concrete list behind schemeCommandList are
 * serializable too.
 */
data class GpmWebViewConfiguration private constructor(
    var style:                   GpmWebViewStyle,
    var orientation:             Int,
    var isClearCookie:           Boolean,
    var isClearCache:            Boolean,
    var isNavigationBarVisible:  Boolean,
    var title:                   String?,
    var isBackButtonVisible:     Boolean,
    var isForwardButtonVisible:  Boolean,
    var navigationBarColor:      Int,
    var supportMultipleWindows:  Boolean,
    var userAgentString:         String?,
    var addJavascript:           String?,
    var hasPosition:             Boolean,
    var positionX:               Int,
    var positionY:               Int,
    var hasSize:                 Boolean,
    var sizeWidth:               Int,
    var sizeHeight:              Int,
    var hasMargins:              Boolean,
    var marginsLeft:             Int,
    var marginsTop:              Int,
    var marginsRight:            Int,
    var marginsBottom:           Int,
    var schemeCommandList:       List<String>?
) : Serializable {

    /**
     * Holds mutable defaults until build() is called. Each setter uses apply and returns this same
     * Builder, so calls chain, as in Builder().style(s).title("t").build(). Setting a field twice
     * keeps the last value.
     */
    class Builder {
        private var style = GpmWebViewStyle.FULLSCREEN
        private var orientation: Int = 0
        private var isClearCookie = false
        private var isClearCache = false
        /**
         * The navigation bar and back button are shown unless turned off. The forward button stays
         * hidden unless turned on.
         */
        private var isNavigationBarVisible = true
        private var title: String? = null
        private var isBackButtonVisible = true
        private var isForwardButtonVisible = false
        /**
         * parseColor turns a #RRGGBB string into an ARGB int with full alpha. It runs for every
         * new Builder, and an unparsable string would throw IllegalArgumentException.
         */
        private var navigationBarColor = Color.parseColor("#4B96E6")
        private var supportMultipleWindows = false
        private var userAgentString: String? = null
        private var addJavascript: String? = null
        /**
         * Position, size and margins each have a separate flag, and setting a coordinate does not
         * set its flag. For example, positionX(10) alone leaves hasPosition false, so a caller
         * must call hasPosition(true) as well.
         */
        private var hasPosition = false
        private var positionX = 0
        private var positionY = 0
        private var hasSize = false
        private var sizeWidth = 0
        private var sizeHeight = 0
        private var hasMargins = false
        private var marginsLeft = 0
        private var marginsTop = 0
        private var marginsRight = 0
        private var marginsBottom = 0
        /**
         * Stays null unless set. The builder passes the list reference on unchanged.
         */
        private var schemeCommandList: List<String>? = null

        /**
         * Every setter only stores its argument. None of them checks ranges, nulls or consistency
         * between fields, such as negative sizes or margins.
         */
        fun style(style: GpmWebViewStyle) = apply { this.style = style }
        fun orientation(orientation: Int) = apply { this.orientation = orientation }
        fun isClearCookie(isClearCookie: Boolean) = apply { this.isClearCookie = isClearCookie }
        fun isClearCache(isClearCache: Boolean) = apply { this.isClearCache = isClearCache }
        fun isNavigationBarVisible(isNavigationBarVisible: Boolean) = apply { this.isNavigationBarVisible = isNavigationBarVisible }
        fun title(title: String?) = apply { this.title = title }
        fun isBackButtonVisible(isBackButtonVisible: Boolean) = apply { this.isBackButtonVisible = isBackButtonVisible }
        fun isForwardButtonVisible(isForwardButtonVisible: Boolean) = apply { this.isForwardButtonVisible = isForwardButtonVisible }
        fun navigationBarColor(color: Int) = apply { this.navigationBarColor = color }
        fun supportMultipleWindows(supportMultipleWindows: Boolean) = apply { this.supportMultipleWindows = supportMultipleWindows }
        fun userAgentString(userAgentString: String?) = apply { this.userAgentString = userAgentString }
        fun addJavascript(addJavascript: String?) = apply { this.addJavascript = addJavascript }
        fun hasPosition(hasPosition: Boolean) = apply { this.hasPosition = hasPosition }
        fun positionX(positionX: Int) = apply { this.positionX = positionX }
        fun positionY(positionY: Int) = apply { this.positionY = positionY }
        fun hasSize(hasSize: Boolean) = apply { this.hasSize = hasSize }
        fun sizeWidth(sizeWidth: Int) = apply { this.sizeWidth = sizeWidth }
        fun sizeHeight(sizeHeight: Int) = apply { this.sizeHeight = sizeHeight }
        fun hasMargins(hasMargins: Boolean) = apply { this.hasMargins = hasMargins }
        fun marginsLeft(marginsLeft: Int) = apply { this.marginsLeft = marginsLeft }
        fun marginsTop(marginsTop: Int) = apply { this.marginsTop = marginsTop }
        fun marginsRight(marginsRight: Int) = apply { this.marginsRight = marginsRight }
        fun marginsBottom(marginsBottom: Int) = apply { this.marginsBottom = marginsBottom }
        fun schemeCommandList(schemeCommandList: List<String>?) = apply { this.schemeCommandList = schemeCommandList }

        /**
         * Creates a new configuration from the builder's current fields on each call. The builder
         * can be reused after it, and later setter calls do not change configurations already
         * built.
         */
        fun build() = GpmWebViewConfiguration(
            style = style,
            orientation = orientation,
            isClearCookie = isClearCookie,
            isClearCache = isClearCache,
            isNavigationBarVisible = isNavigationBarVisible,
            title = title,
            isBackButtonVisible = isBackButtonVisible,
            isForwardButtonVisible = isForwardButtonVisible,
            navigationBarColor = navigationBarColor,
            supportMultipleWindows = supportMultipleWindows,
            userAgentString = userAgentString,
            addJavascript = addJavascript,
            hasPosition = hasPosition,
            positionX = positionX,
            positionY = positionY,
            hasSize = hasSize,
            sizeWidth = sizeWidth,
            sizeHeight = sizeHeight,
            hasMargins = hasMargins,
            marginsLeft = marginsLeft,
            marginsTop = marginsTop,
            marginsRight = marginsRight,
            marginsBottom = marginsBottom,
            schemeCommandList = schemeCommandList
        )

    }
}
