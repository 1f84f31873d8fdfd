/*
 * Callback receiving each device token that TokenRefreshReceiver delivers.
 */
package com.pelreto.android.ui.screens.main

interface TokenUpdateListener {
    fun tokenRefreshed(token: String)
}
