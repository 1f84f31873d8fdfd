package com.pelreto.android.notifications

import com.google.gson.Gson

fun String.convertForegroundPushToNotificationDetailModel(type: String?): NotificationBackgroundDetailModel {
    // Gson returns null for empty or "null" input, so the !! throws there.
    val foregroundPushDetailModel: NotificationPushModel = Gson().fromJson(this, NotificationPushModel::class.java)!!
    return NotificationBackgroundDetailModel(
        type = type,
        messageId = foregroundPushDetailModel
    )
}

/**
 * Produces {"detail":{"type":…,"messageId":{"message_id":…,"deep_link":…,"deep_link_type":…}}}.
 */
fun String.convertNotificationToJson(type: String?): String {
    return Gson().toJson(
        NotificationBackgroundDetailJsonModel(
            detail = this.convertForegroundPushToNotificationDetailModel(type)
        )
    )
}
