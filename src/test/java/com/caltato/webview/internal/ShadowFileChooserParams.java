package com.caltato.webview.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the web engine's part of FileChooserParams.parseResult, which Robolectric's
 * WebView does not have: the chosen file of a RESULT_OK answer, else null.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams
{
    /**
     * Gives a one-element array only for RESULT_OK carrying a data URI. A cancelled answer, or one
     * with no data, gives null rather than an empty array.
     */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent intent)
    {
        return resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null ? new Uri[] { intent.getData() } : null;
    }
}
