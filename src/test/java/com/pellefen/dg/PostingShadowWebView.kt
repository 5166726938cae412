/*
 * Replaces WebView.postUrl in tests so that the last URL and form bytes can be read back; each
 * call overwrites both fields, and both stay null until a post happens.
 */
package com.pellefen.dg

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView.postUrl does nothing and ShadowWebView does not record it: this records the form. */
@Implements(WebView::class)
class PostingShadowWebView : ShadowWebView() {
    var postedUrl: String? = null
    var postedData: ByteArray? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        postedUrl = url
        postedData = postData
    }
}
