/*
 * Robolectric tests of PushNotificationService, from an incoming message up to the page. A push is
 * posted only with a notification block and after the user opts in. The small icon follows the
 * current environment, and a tap reaches MainActivity's bridge and page. A refreshed token is
 * followed from the service to the page and to the stored token.
 */
package com.pelreto.android

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.pelreto.android.configuration.CURRENT_ENV_URL
import com.pelreto.android.configuration.Environment
import com.pelreto.android.notifications.PushNotificationService
import com.pelreto.android.ui.screens.main.MainActivity
import com.pelreto.android.ui.webview.javascript.pushClickedEvent
import com.pelreto.android.ui.webview.javascript.tokenRefreshEvent
import com.pelreto.android.util.INTENT_TYPE
import com.pelreto.android.util.MESSAGE_ID_KEY
import com.pelreto.android.util.PUSH_KEY
import com.pelreto.android.util.PUSH_NOTIFICATIONS_ALLOWED
import com.pelreto.android.util.PUSH_VALUE
import com.pelreto.android.util.getSharedPreferences
import com.pelreto.android.util.put
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The whole JSON string travels as the MESSAGE_ID_KEY extra and comes back unchanged.
 */
private const val PAYLOAD = """{"message_id":"m1","deep_link":"app://offers","deep_link_type":"internal"}"""

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * setupService creates the service and runs its onCreate.
     */
    private val service = Robolectric.setupService(PushNotificationService::class.java)
    private val notificationManager = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Test
    fun pushIsPostedOnlyWithANotificationBlockAndAfterOptIn() {
        // CURRENT_ENV_URL is assignable, so the test picks the environment before the push
        // arrives.
        CURRENT_ENV_URL = Environment.PROD.env
        service.onMessageReceived(push())
        context.getSharedPreferences().put(PUSH_NOTIFICATIONS_ALLOWED, true)
        // Opted in now, but this message has only data keys and no notification block.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString(INTENT_TYPE, "news") }))
        // Neither the push before opt-in nor the data-only message was posted.
        assertEquals(0, notificationManager.allNotifications.size)

        service.onMessageReceived(push())
        val notification = notificationManager.allNotifications.single()
        assertEquals("Sale", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Half price today", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        // The saved intent of the content PendingIntent is what a tap would start.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(PUSH_VALUE, tap.getStringExtra(PUSH_KEY))
        assertEquals("news", tap.getStringExtra(INTENT_TYPE))
        assertEquals(PAYLOAD, tap.getStringExtra(MESSAGE_ID_KEY))
    }

    @Test
    fun stageEnvironmentGetsTheWhiteLabelIcon() {
        CURRENT_ENV_URL = Environment.STAGE.env
        assertEquals(R.drawable.ic_wl_notification, postedPush().smallIcon.resId)
    }

    @Test
    fun pushTapReachesTheBridgeAndThePage() {
        val tap = shadowOf(postedPush().contentIntent).savedIntent
        // The expected bridge answer nests the type and the raw payload under detail.
        val json = """{"detail":{"type":"news","messageId":$PAYLOAD}}"""
        assertEquals(json, startMainActivity(tap).get().bridge.getLatestClickedPushNotification())

        val controller = startMainActivity()
        val activity = controller.get()
        assertEquals("", activity.bridge.getLatestClickedPushNotification())
        // Delivering the tap to the running activity goes through onNewIntent, which swaps the
        // intent and sends pushClickedEvent.
        controller.newIntent(tap)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(json, activity.bridge.getLatestClickedPushNotification())
        assertEquals(pushClickedEvent("news", PAYLOAD), shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun newTokenReachesThePageAndTheBridge() {
        val activity = startMainActivity().get()
        // Empty before any token arrives.
        assertEquals("", activity.bridge.getDeviceToken())

        // A new token from the service ends up as tokenRefreshEvent on the page and as the stored
        // token.
        service.onNewToken("token-1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(tokenRefreshEvent("token-1"), shadowOf(activity.webView).lastEvaluatedJavascript)
        assertEquals("token-1", activity.bridge.getDeviceToken())
    }

    private fun postedPush(): Notification {
        // Opts in first so the push gets posted.
        context.getSharedPreferences().put(PUSH_NOTIFICATIONS_ALLOWED, true)
        service.onMessageReceived(push())
        return notificationManager.allNotifications.single()
    }

    private fun push() = RemoteMessage(Bundle().apply {
        // The gcm.n keys give the message its notification block with title and body; the last two
        // keys travel as data.
        putString("gcm.n.e", "1")
        putString("gcm.n.title", "Sale")
        putString("gcm.n.body", "Half price today")
        putString(INTENT_TYPE, "news")
        putString(MESSAGE_ID_KEY, PAYLOAD)
    })
}
