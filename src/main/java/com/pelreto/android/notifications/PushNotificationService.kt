/*
 * Handles Firebase Cloud Messaging callbacks: messages that carry a notification part are shown
 * through NotificationHelper as pushes, and refreshed device tokens are broadcast inside the app.
 */
package com.pelreto.android.notifications

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelreto.android.util.DEVICE_TOKEN
import com.pelreto.android.util.INTENT_TYPE
import com.pelreto.android.util.PUSH_VALUE

class PushNotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Data-only messages have no notification part and show nothing here; a missing title or
        // body becomes an empty string.
        message.notification?.let {
            NotificationHelper.showNotification(
                context = applicationContext,
                model = NotificationModel(
                    title = it.title ?: "",
                    subtitle = "",
                    message = it.body ?: "",
                    params = ""
                ),
                type = NotificationType.NOTIFICATION_TYPE_PUSH,
                dataPayload = message.data
            )
        }
    }

    override fun onNewToken(token: String) {
        LocalBroadcastManager.getInstance(this).let {
            // Both the action and the INTENT_TYPE extra are PUSH_VALUE, so local receivers for
            // that action find the token under DEVICE_TOKEN.
            val intent = Intent(PUSH_VALUE).apply {
                putExtra(INTENT_TYPE, PUSH_VALUE)
                putExtra(DEVICE_TOKEN, token)
            }
            it.sendBroadcast(intent)
        }
    }
}
