/*
 * Turns ConnectivityManager network callbacks into status strings for a NetworkAccessInterface.
 * onAvailable reports "reachable" and onLost reports "unreachable", values that suit
 * connectionChangeEvent's detail.
 */
package com.pelreto.android.ui.webview.network

import android.net.ConnectivityManager
import android.net.Network

const val CONNECTION_REACHABLE = "reachable"
const val CONNECTION_UNREACHABLE = "unreachable"

class NetworkAccessCallback(private val networkAccessInterface: NetworkAccessInterface) :
    ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        networkAccessInterface.networkConnectionChanged(CONNECTION_REACHABLE)
    }

    override fun onLost(network: Network) {
        networkAccessInterface.networkConnectionChanged(CONNECTION_UNREACHABLE)
    }
}
