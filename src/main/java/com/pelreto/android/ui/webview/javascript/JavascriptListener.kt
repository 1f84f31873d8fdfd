package com.pelreto.android.ui.webview.javascript

import java.text.ParseException

interface JavascriptListener {
    fun handleHardRest()

    fun handleExternalLink(url: String)

    fun handleBrowserlLink(url: String)

    fun handleReminders(reminders: String)

    fun handleRemindersWithParams(reminders: String)

    fun handleLinkShare(link: String)

    @Throws(ParseException::class)
    fun handleCalendarEvent(eventJson: String)

    fun handleGetDeviceToken(): String

    fun handleUserStatusUpdate(status: String)

    fun handleIsNotificationsAllowed(): Boolean

    fun handleTurnOnNotifications()

    fun handleOpenLocation(address: String)

    fun handleLatestClickedReminder(): Boolean

    fun handleLatestClickedReminderParams(): String

    fun handleLatestClickPushNotification(): String
}
