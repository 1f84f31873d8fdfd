/*
 * Receives "reachable" or "unreachable" from NetworkAccessCallback.
 */
package com.pelreto.android.ui.webview.network

interface NetworkAccessInterface {
    fun networkConnectionChanged(status: String)
}
