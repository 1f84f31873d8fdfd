/*
 * Builds JavaScript statements that create a CustomEvent and dispatch it on window, telling the
 * page about notification status, connectivity, push and reminder clicks, and device token
 * refreshes. Values passed through JSONObject.quote become escaped, double-quoted JS string
 * literals. Status and token are placed between single quotes as given.
 */
package com.pelreto.android.ui.webview.javascript

import org.json.JSONObject

const val NOTIFICATION_STATUS_CHANGED_EVENT =
    "var evt = new CustomEvent('NotificationsStatusChanged'); window.dispatchEvent(evt);"

fun connectionChangeEvent(status: String): String =
    "var evt = new CustomEvent('ReachabilityStatusChanged', { detail: '$status' }); window.dispatchEvent(evt);"

fun pushClickedEvent(type: String, messageId: String): String =
    "var evt = new CustomEvent('PushClicked', { detail: { type: ${JSONObject.quote(type)}, messageId: ${JSONObject.quote(messageId)} } }); window.dispatchEvent(evt);"

/**
 * Returns only the event-init object, with no dispatch statement, for callers that build the event
 * themselves.
 */
fun pushObject(type: String?, messageId: String?): String =
    "{ detail: { type: ${JSONObject.quote("$type")}, messageId: ${JSONObject.quote("$messageId")} } }"

fun tokenRefreshEvent(deviceToken: String): String =
    "var evt = new CustomEvent('RefreshDeviceToken', { detail: '$deviceToken' }); window.dispatchEvent(evt);"

fun reminderClickedEvent(params: String?): String =
    "var evt = new CustomEvent('ReminderClicked', { detail: {params: ${JSONObject.quote("$params")}}}); window.dispatchEvent(evt);"
