package com.pelreto.android.ui.webview.javascript

const val NOTIFICATION_STATUS_CHANGED_EVENT =
    "var evt = new CustomEvent('NotificationsStatusChanged'); window.dispatchEvent(evt);"

fun connectionChangeEvent(status: String): String =
    "var evt = new CustomEvent('ReachabilityStatusChanged', { detail: '$status' }); window.dispatchEvent(evt);"

fun pushClickedEvent(type: String, messageId: String): String =
    "var evt = new CustomEvent('PushClicked', { detail: { type: '$type', messageId: '$messageId' } }); window.dispatchEvent(evt);"

fun pushObject(type: String?, messageId: String?): String =
    "{ detail: { type: '$type', messageId: '$messageId' } }"

fun tokenRefreshEvent(deviceToken: String): String =
    "var evt = new CustomEvent('RefreshDeviceToken', { detail: '$deviceToken' }); window.dispatchEvent(evt);"

fun reminderClickedEvent(params: String?): String =
    "var evt = new CustomEvent('ReminderClicked', { detail: {params: '$params'}}); window.dispatchEvent(evt);"
