/*
 * Exposes native actions to page JavaScript. WebView makes only methods annotated with
 * @JavascriptInterface callable from script. Each one forwards its argument unchanged to the
 * JavascriptListener given at construction, and getters hand the listener's answer back to the
 * page. The helper keeps no state of its own, so call order is up to the page and the listener.
 * WebView runs these methods on a background thread rather than the main thread, so listener
 * implementations must handle that.
 */
package com.pelreto.android.ui.webview.javascript

import android.webkit.JavascriptInterface
import java.text.ParseException

class JavascriptHelper(private val javascriptListener: JavascriptListener) {

    @JavascriptInterface
    fun hardReset() {
        javascriptListener.handleHardReset()
    }

    @JavascriptInterface
    fun openLink(link: String) {
        javascriptListener.handleExternalLink(link)
    }

    @JavascriptInterface
    fun openLinkInExternalBrowser(link: String) {
        javascriptListener.handleBrowserLink(link)
    }

    @JavascriptInterface
    fun updateLocalActiveReminders(data: String) {
        javascriptListener.handleReminders(data)
    }

    @JavascriptInterface
    fun updateLocalActiveRemindersWithParams(data: String) {
        javascriptListener.handleRemindersWithParams(data)
    }

    @JavascriptInterface
    fun shareLink(link: String) {
        javascriptListener.handleLinkShare(link)
    }

    /**
     * A ParseException thrown by the listener propagates out through the bridge call.
     */
    @JavascriptInterface
    @Throws(ParseException::class)
    fun addEvent(calendarEvent: String) {
        javascriptListener.handleCalendarEvent(calendarEvent)
    }

    @JavascriptInterface
    fun getDeviceToken(): String {
        return javascriptListener.handleGetDeviceToken()
    }

    @JavascriptInterface
    fun updateUserStatus(status: String) {
        javascriptListener.handleUserStatusUpdate(status)
    }

    @JavascriptInterface
    fun isNotificationsAllowed(): Boolean {
        return javascriptListener.handleIsNotificationsAllowed()
    }

    @JavascriptInterface
    fun turnOnNotifications() {
        javascriptListener.handleTurnOnNotifications()
    }

    @JavascriptInterface
    fun openLocation(address: String) {
        javascriptListener.handleOpenLocation(address)
    }

    /**
     * Reports only whether a clicked reminder exists; getLatestClickedReminderParams returns its
     * data.
     */
    @JavascriptInterface
    fun getLatestClickedReminder(): Boolean {
        return javascriptListener.handleLatestClickedReminder()
    }

    @JavascriptInterface
    fun getLatestClickedReminderParams(): String {
        return javascriptListener.handleLatestClickedReminderParams()
    }

    @JavascriptInterface
    fun getLatestClickedPushNotification(): String {
        return javascriptListener.handleLatestClickedPushNotification()
    }

    /**
     * Always true, so the page can detect that it is running inside this Android bridge.
     */
    @JavascriptInterface
    fun isAndroid(): Boolean = true

    /**
     * A fixed string reported to the page; changing it changes what scripts see as the bridge
     * version.
     */
    @JavascriptInterface
    fun version(): String = "9.0.0"

}
