/*
 * Parses a push JSON string with Gson into a detail model, then re-serializes it nested under
 * "detail" with the given type.
 */
package com.pelreto.android.notifications

import com.google.gson.Gson

fun String.convertForegroundPushToNotificationDetailModel(type: String?): NotificationBackgroundDetailModel {
    return NotificationBackgroundDetailModel(
        type = type,
        messageId = Gson().fromJson(this, NotificationPushModel::class.java)!!
    )
}

fun String.convertNotificationToJson(type: String?): String {
    return Gson().toJson(
        NotificationBackgroundDetailJsonModel(
            detail = this.convertForegroundPushToNotificationDetailModel(type)
        )
    )
}
