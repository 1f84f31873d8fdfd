/*
 * Builds and posts system notifications for reminders and Firebase pushes. showNotification picks
 * a channel, a request code and a MainActivity intent from the notification type, then hands
 * everything to buildAndShowNotification. That method registers the channel on Android O and
 * later, wraps the intent in a one-shot immutable PendingIntent and fills the builder with text,
 * sound, icon and style. The notification is posted only when the shared-preferences flag
 * PUSH_NOTIFICATIONS_ALLOWED is true, so reminders are gated by the same flag as pushes.
 */
package com.pelreto.android.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.pelreto.android.R
import com.pelreto.android.configuration.CURRENT_ENV_URL
import com.pelreto.android.configuration.Environment
import com.pelreto.android.ui.screens.main.MainActivity
import com.pelreto.android.util.INTENT_TYPE
import com.pelreto.android.util.MESSAGE_ID_KEY
import com.pelreto.android.util.PARAMS_KEY
import com.pelreto.android.util.PUSH_KEY
import com.pelreto.android.util.PUSH_NOTIFICATIONS_ALLOWED
import com.pelreto.android.util.PUSH_VALUE
import com.pelreto.android.util.REMINDERS
import com.pelreto.android.util.createIntent
import com.pelreto.android.util.getSharedPreferences
import java.util.Random

object NotificationHelper {

    /**
     * dataPayload is read only for pushes; its "type" and "message_id" entries become intent
     * extras, and a missing key becomes an empty string.
     */
    fun showNotification(
            context: Context,
            model: NotificationModel,
            type: NotificationType,
            dataPayload: Map<String, String> = mapOf()
    ) {

        val requestCode: Int
        val intent: Intent
        val notificationChannel: NotificationChannel?

        when (type) {
            // Reminders use the "daily_reminders" channel and carry the model's params to
            // MainActivity under PARAMS_KEY.
            NotificationType.NOTIFICATION_TYPE_REMINDER -> {

                requestCode = REMINDER_REQUEST_CODE
                notificationChannel =
                        createNotificationChannel(CHANNEL_ID_REMINDERS, CHANNEL_NAME_REMINDERS)
                intent =
                        createBaseIntent(
                                context, REMINDERS
                        ).putExtra(PARAMS_KEY, model.params)
            }

            // Pushes use the channel id "push"; model.params is not forwarded in this branch.
            NotificationType.NOTIFICATION_TYPE_PUSH -> {

                requestCode = NOTIFICATION_REQUEST_CODE
                notificationChannel =
                        createNotificationChannel("push", CHANNEL_NAME_NOTIFICATIONS)
                intent =
                        createBaseIntent(
                                context, PUSH_VALUE
                        ).putExtra(INTENT_TYPE, dataPayload["type"] ?: "")
                                .putExtra(MESSAGE_ID_KEY, dataPayload["message_id"] ?: "")
            }
        }

        buildAndShowNotification(context, model, notificationChannel, intent, requestCode)
    }

    private fun createNotificationChannel(
            channelId: String,
            channelName: String
    ): NotificationChannel? {
        // Channels exist only from API 26; below that this returns null and the builder falls back
        // to its channel-less constructor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
            ).apply {
                //Set the color of Notification Light
                enableLights(true)
                lightColor = Color.YELLOW

                //Set the vibration pattern for notifications.  Pattern is in
                //milliseconds with the format { delay, play, sleep, play, sleep... }
                enableVibration(true)
                // With the { delay, play, ... } format this waits 250 ms, then vibrates for 250
                // ms.
                vibrationPattern = longArrayOf(250, 250)
            }
        } else null
    }

    /**
     * Every notification opens MainActivity, with PUSH_KEY telling it whether a reminder or a push
     * started it.
     */
    private fun createBaseIntent(
            context: Context,
            pushType: String
    ): Intent {
        return context.createIntent(
                MainActivity::class.java,
                PUSH_KEY to pushType
        )
    }

    private fun buildAndShowNotification(
            context: Context,
            notificationModel: NotificationModel,
            notificationChannel: NotificationChannel?,
            intent: Intent,
            requestCode: Int
    ) {
        // Ids fall in 0..999 and serve both as the PendingIntent request code and the notify id,
        // so a repeated id replaces the notification already shown under it.
        val notificationId = Random().nextInt(1000)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // FLAG_ONE_SHOT lets the tap intent fire once; FLAG_IMMUTABLE keeps its extras fixed after
        // creation.
        val pendingIntent =
                PendingIntent.getActivity(
                        context,
                        notificationId,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )

        val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel is registered before building because the builder is bound to its id; both
        // conditions must hold, so a null channel also takes the fallback branch.
        val notificationBuilder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel != null) {
            notificationManager.createNotificationChannel(notificationChannel)
            NotificationCompat.Builder(context, notificationChannel.id)
                    .setChannelId(notificationChannel.id)
        } else {
            NotificationCompat.Builder(context)
        }

        // Example: subtitle "Today" and message "Walk" give "Today Walk"; a null or empty subtitle
        // leaves just the message.
        val notificationText = if (notificationModel.subtitle.isNullOrEmpty()) notificationModel.message
        else "${notificationModel.subtitle} ${notificationModel.message}"

        notificationBuilder.apply {
            setContentTitle(notificationModel.title)
            setContentText(notificationText)
            setAutoCancel(true)
            setSound(defaultSoundUri)
            setContentIntent(pendingIntent)

            //Production environment uses the main icon, other environments the white-label one
            setSmallIcon(
                    if (CURRENT_ENV_URL == Environment.PROD.env) R.drawable.ic_notification else R.drawable.ic_wl_notification
            )

            // When there is a subtitle, the expanded view shows the subtitle and the message on
            // separate lines instead of the joined text.
            if (!notificationModel.subtitle.isNullOrEmpty()) {
                setStyle(
                        NotificationCompat.InboxStyle()
                                .addLine(notificationModel.subtitle)
                                .addLine(notificationModel.message)
                )
            }
        }

        val prefs = context.getSharedPreferences()
        // The flag defaults to false, so nothing is shown until it has been stored as true, though
        // the channel is still registered.
        val isAllowsPushNotifications = prefs.getBoolean(PUSH_NOTIFICATIONS_ALLOWED, false)

        if (isAllowsPushNotifications)
            notificationManager.notify(notificationId, notificationBuilder.build())
    }
}

/**
 * Only the reminder channel has an id constant; the push channel id is the literal "push".
 */
private const val CHANNEL_ID_REMINDERS = "daily_reminders"
private const val CHANNEL_NAME_REMINDERS = "Reminders"
private const val CHANNEL_NAME_NOTIFICATIONS = "Notifications"
private const val REMINDER_REQUEST_CODE = 100
private const val NOTIFICATION_REQUEST_CODE = 200
