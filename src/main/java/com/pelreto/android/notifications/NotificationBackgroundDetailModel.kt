/*
 * Pairs an optional type with a parsed push payload, using Gson keys type and messageId.
 */
package com.pelreto.android.notifications

import com.google.gson.annotations.SerializedName

data class NotificationBackgroundDetailModel(
    @SerializedName("type") val type: String?,
    @SerializedName("messageId") val messageId: NotificationPushModel,
)
