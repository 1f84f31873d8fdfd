package com.pelreto.android.notifications

import com.google.gson.annotations.SerializedName

/**
 * Serialization wrapper that nests a notification detail model
 * under the "detail" key
 * */
data class NotificationBackgroundDetailJsonModel(
    @SerializedName("detail") val detail: NotificationBackgroundDetailModel,
)
