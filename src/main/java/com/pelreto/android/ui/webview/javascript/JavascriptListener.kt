/*
 * The contract JavascriptHelper calls into, with one handler per bridge method receiving the same
 * argument. Handlers run on whatever thread the bridge is called on.
 */
package com.pelreto.android.ui.webview.javascript

import java.text.ParseException

interface JavascriptListener {
    fun handleHardReset()

    fun handleExternalLink(url: String)

    fun handleBrowserLink(url: String)

    fun handleReminders(reminders: String)

    fun handleRemindersWithParams(reminders: String)

    fun handleLinkShare(link: String)

    /**
     * May throw ParseException, which addEvent declares in turn.
     */
    @Throws(ParseException::class)
    fun handleCalendarEvent(eventJson: String)

    fun handleGetDeviceToken(): String

    fun handleUserStatusUpdate(status: String)

    fun handleIsNotificationsAllowed(): Boolean

    fun handleTurnOnNotifications()

    fun handleOpenLocation(address: String)

    fun handleLatestClickedReminder(): Boolean

    fun handleLatestClickedReminderParams(): String

    fun handleLatestClickedPushNotification(): String
}
