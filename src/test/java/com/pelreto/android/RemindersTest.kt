/*
 * Robolectric tests follow reminders from the page's JavaScript bridge through AlarmManager and
 * notifications back into MainActivity. Each test gets a fresh activity from startMainActivity and
 * feeds reminder JSON arrays through activity.bridge. It then checks the shadow AlarmManager's
 * scheduled alarms, the posted notification and the intent that notification wraps. Reminders
 * without params and reminders with params are kept as separate sets, and updating one set leaves
 * the other alone. The main looper is idled after each fired alarm or delivered intent so that
 * queued main-thread work has run before the checks.
 */
package com.pelreto.android

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.pelreto.android.ui.screens.main.MainActivity
import com.pelreto.android.ui.webview.javascript.reminderClickedEvent
import com.pelreto.android.util.PARAMS_KEY
import com.pelreto.android.util.PUSH_KEY
import com.pelreto.android.util.PUSH_NOTIFICATIONS_ALLOWED
import com.pelreto.android.util.REMINDERS
import com.pelreto.android.util.getSharedPreferences
import com.pelreto.android.util.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RemindersTest {

    /**
     * JUnit builds a new instance for every test method, so each test starts with its own activity
     * and an empty set of alarms.
     */
    private val controller = startMainActivity()
    private val activity = controller.get()
    private val alarmManager = shadowOf(activity.getSystemService(AlarmManager::class.java))

    @Test
    fun eachKindSchedulesDailyAlarmsAndReplacesOnlyItsOwn() {
        activity.bridge.updateLocalActiveReminders("[${reminder("08:30")},${reminder("21:15")}]")
        activity.bridge.updateLocalActiveRemindersWithParams("[${reminder("12:00", "p1")}]")
        // scheduledTimes sorts the times, so the order of registration does not matter, and both
        // kinds are scheduled side by side.
        assertEquals(listOf("08:30", "12:00", "21:15"), scheduledTimes())
        val now = System.currentTimeMillis()
        alarmManager.scheduledAlarms.forEach {
            assertEquals(AlarmManager.INTERVAL_DAY, it.interval)
            // Each alarm repeats daily and first fires at the next occurrence of its time of day.
            // At 10:00, for example, 12:00 fires later today and 08:30 fires tomorrow, and both
            // are within 24 hours of now.
            assertTrue(it.triggerAtTime > now && it.triggerAtTime <= now + AlarmManager.INTERVAL_DAY)
        }

        // Replacing the list without params cancels 08:30 and 21:15 but keeps 12:00, which was set
        // through the params call.
        activity.bridge.updateLocalActiveReminders("[${reminder("07:00")}]")
        assertEquals(listOf("07:00", "12:00"), scheduledTimes())
        // An empty array clears only the kind without params.
        activity.bridge.updateLocalActiveReminders("[]")
        assertEquals(listOf("12:00"), scheduledTimes())
    }

    @Test
    fun dueReminderIsPostedAndItsTapReachesTheBridgeAndThePage() {
        activity.getSharedPreferences().put(PUSH_NOTIFICATIONS_ALLOWED, true)
        activity.bridge.updateLocalActiveRemindersWithParams("[${reminder("12:00", "p1")}]")
        // single() also asserts that exactly one alarm was scheduled.
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()

        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Walk", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        // The text is the subtitle and the message joined by a space.
        assertEquals("Outside Ten minutes", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        // savedIntent is the Intent that the notification's PendingIntent wraps.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(REMINDERS, tap.getStringExtra(PUSH_KEY))
        assertEquals("p1", tap.getStringExtra(PARAMS_KEY))

        assertFalse(activity.bridge.getLatestClickedReminder())
        // Delivers the tap to the activity that is already running, not to a new one.
        controller.newIntent(tap)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.bridge.getLatestClickedReminder())
        assertEquals("p1", activity.bridge.getLatestClickedReminderParams())
        // The page learns of the click through JavaScript evaluated in the WebView.
        assertEquals(reminderClickedEvent("p1"), shadowOf(activity.webView).lastEvaluatedJavascript)

        // Without the params extra, a new launch still records the click, and its params read as
        // an empty string.
        tap.removeExtra(PARAMS_KEY)
        val opened = startMainActivity(tap).get()
        assertTrue(opened.bridge.getLatestClickedReminder())
        assertEquals("", opened.bridge.getLatestClickedReminderParams())
    }

    @Test
    fun loggingOutCancelsTheRemindersOfBothKinds() {
        activity.bridge.updateLocalActiveReminders("[${reminder("08:30")}]")
        activity.bridge.updateLocalActiveRemindersWithParams("[${reminder("12:00", "p1")}]")
        activity.bridge.updateUserStatus("logged_in")
        assertEquals(2, alarmManager.scheduledAlarms.size)
        // Logging out cancels the alarms of both kinds.
        activity.bridge.updateUserStatus("logged_out")
        assertEquals(0, alarmManager.scheduledAlarms.size)
    }

    /**
     * Zero-padded 24-hour strings sort in time order. They are formatted in the default time zone.
     */
    private fun scheduledTimes() =
        alarmManager.scheduledAlarms.map { SimpleDateFormat("HH:mm").format(Date(it.triggerAtTime)) }.sorted()

    /**
     * Builds a single reminder object, and the params field is added only when params is given.
     * For example, reminder("12:00","p1") ends with ,"params":"p1"}.
     */
    private fun reminder(time: String, params: String? = null) =
        """{"time":"$time","title":"Walk","subtitle":"Outside","message":"Ten minutes"""" +
            (params?.let { ""","params":"$it"}""" } ?: "}")
}
