/*
 * Text and reminder params that NotificationHelper renders into one notification.
 */
package com.pelreto.android.notifications

data class NotificationModel(
    val title: String,
    val subtitle: String?,
    val message: String,
    val params: String?,
)
