package com.pelreto.android.notifications

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushNotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Data-only messages have no notification block and show nothing here.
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

    /**
     * The broadcast stays in-process. Receivers must register for action "push_notification" to
     * get the new token.
     */
    override fun onNewToken(token: String) {
        LocalBroadcastManager.getInstance(this).let {
            val intent = Intent("push_notification").apply {
                putExtra("type", "push_notification")
                putExtra("device_token", token)
            }
            it.sendBroadcast(intent)
        }
    }
}
