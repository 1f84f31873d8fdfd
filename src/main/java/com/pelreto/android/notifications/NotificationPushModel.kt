package com.pelreto.android.notifications

import com.google.gson.annotations.SerializedName

// Push payload, nested under "messageId" in the detail JSON
data class NotificationPushModel(
    @SerializedName("message_id") val message_id: String,
    @SerializedName("deep_link") val deep_link: String,
    @SerializedName("deep_link_type") val deep_link_type: String,
)
