/*
 * Robolectric tests that call the JavaScript bridge of a started MainActivity and check what each
 * call leaves behind. That can be the activity it starts, cookies and cache, the stored permission
 * answer, or the JavaScript run in the WebView. Started activities are taken one at a time from
 * the shadow activity's queue, so a null next activity means nothing more was started.
 */
package com.pelreto.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.CalendarContract
import android.webkit.CookieManager
import com.pelreto.android.ui.screens.links.ExternalLinksActivity
import com.pelreto.android.ui.webview.javascript.NOTIFICATION_STATUS_CHANGED_EVENT
import com.pelreto.android.util.EXTERNAL_LINK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.ParseException
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    /**
     * JUnit creates a new test instance for every test, so each test gets its own freshly started
     * activity.
     */
    private val activity = startMainActivity().get()
    private val bridge = activity.bridge

    @Test
    fun linksShareAndLocationStartTheirIntents() {
        bridge.openLink("https://example.org/a")
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(ExternalLinksActivity::class.java.name, external.component!!.className)
        assertEquals("https://example.org/a", external.getStringExtra(EXTERNAL_LINK))

        bridge.openLinkInExternalBrowser("https://example.org/b")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.org/b", browser.dataString)

        bridge.shareLink("https://example.org/c")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://example.org/c", share.getStringExtra(Intent.EXTRA_TEXT))

        bridge.openLocation("1 Main St, Town")
        val location = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, location.action)
        // Spaces and the comma are percent-encoded in the query.
        assertEquals("geo:0,0?q=1%20Main%20St%2C%20Town", location.dataString)
    }

    @Test
    fun addEventOpensTheCalendarAndABadDateOpensNothing() {
        bridge.addEvent(event("2026-12-24T18:30:00"))
        val insert = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.data)
        assertEquals("Party", insert.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Bring cake", insert.getStringExtra(CalendarContract.Events.DESCRIPTION))
        assertEquals("Hall", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        // Built in the device's time zone, as the activity parses the date. The end at 20:30 is
        // two hours later, which is 7,200,000 ms.
        val begin = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 24, 18, 30, 0); set(Calendar.MILLISECOND, 0) }
        assertEquals(begin.timeInMillis, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(begin.timeInMillis + 7_200_000, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))

        assertThrows(ParseException::class.java) { bridge.addEvent(event("24.12.2026 18:30")) }
        // The bad start date throws while parsing, before startActivity, so no calendar screen is
        // queued.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun hardResetClearsCookiesAndReloads() {
        CookieManager.getInstance().setCookie(LOCAL_ENV, "session=1")
        bridge.hardReset()
        // Runs whatever the reset queued on the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(CookieManager.getInstance().getCookie(LOCAL_ENV))
        // The reset also clears the WebView cache and loads LOCAL_ENV again.
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
        assertEquals(LOCAL_ENV, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun notificationOptInStoresTheAnswerAndTellsThePage() {
        // False while nothing has been stored.
        assertFalse(bridge.isNotificationsAllowed())

        // With the permission already granted, the RequestPermission contract answers true at once
        // with no dialog, so the callback stores true.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bridge.turnOnNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(bridge.isNotificationsAllowed())
        assertEquals(NOTIFICATION_STATUS_CHANGED_EVENT, shadowOf(activity.webView).lastEvaluatedJavascript)

        // Overwrites the recorded script so the next check proves that a second event was sent.
        activity.webView.evaluateJavascript("", null)
        shadowOf(activity.application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bridge.turnOnNotifications()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(bridge.isNotificationsAllowed())
        assertEquals(NOTIFICATION_STATUS_CHANGED_EVENT, shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    private fun event(start: String) =
        """{"title":"Party","description":"Bring cake","location":"Hall","startDate":"$start","endDate":"2026-12-24T20:30:00"}"""
}
