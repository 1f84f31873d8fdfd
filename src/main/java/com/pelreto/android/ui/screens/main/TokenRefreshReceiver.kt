package com.pelreto.android.ui.screens.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Listens for push notification broadcasts and passes the refreshed
 * device token on to the given [TokenUpdateListener].
 */
class TokenRefreshReceiver(private val tokenUpdateListener: TokenUpdateListener) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.getStringExtra("type") == "push_notification") {
            val token = intent.getStringExtra("device_token")!!
            tokenUpdateListener.tokenRefreshed(token)
        }
    }
}
