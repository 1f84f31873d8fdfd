/*
 * Receives start, finish and error events for WebView page loads.
 */
package com.pelreto.android.ui.webview

interface WebViewPageLoadingListener {
    fun pageStarted()
    fun pageLoaded()
    fun pageFailed()
}
