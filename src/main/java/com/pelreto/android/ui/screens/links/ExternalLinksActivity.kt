/*
 * Displays a single URL in a WebView built in code and used as the whole screen; the URL comes
 * from the EXTERNAL_LINK extra.
 */
package com.pelreto.android.ui.screens.links

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity
import com.pelreto.android.util.EXTERNAL_LINK

/**
 * Shows a link from outside the web app in a WebView of its own.
 */
class ExternalLinksActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        // Without the extra the WebView stays blank.
        intent.getStringExtra(EXTERNAL_LINK)?.let { webView.loadUrl(it) }
    }
}
