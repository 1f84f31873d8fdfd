/*
 * Selects channel, request code and intent extras in NotificationHelper.showNotification.
 */
package com.pelreto.android.notifications

enum class NotificationType {
    NOTIFICATION_TYPE_REMINDER,
    NOTIFICATION_TYPE_PUSH
}
