/*
 * Forwards a refreshed device token from push broadcasts to a TokenUpdateListener. Only intents
 * whose INTENT_TYPE extra equals PUSH_VALUE are handled.
 */
package com.pelreto.android.ui.screens.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelreto.android.util.DEVICE_TOKEN
import com.pelreto.android.util.INTENT_TYPE
import com.pelreto.android.util.PUSH_VALUE

/**
 * Listens for push notification broadcasts and passes the refreshed
 * device token on to the given [TokenUpdateListener].
 */
class TokenRefreshReceiver(private val tokenUpdateListener: TokenUpdateListener) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent makes the safe call yield null, which never equals PUSH_VALUE, so the
        // broadcast is ignored.
        if (intent?.getStringExtra(INTENT_TYPE) == PUSH_VALUE) {
            // A push broadcast must carry DEVICE_TOKEN, because the !! throws on a missing extra.
            val token = intent.getStringExtra(DEVICE_TOKEN)!!
            tokenUpdateListener.tokenRefreshed(token)
        }
    }
}
