/*
 * Holds a reminder's time and its title, subtitle and message texts.
 */
package com.pelreto.android.notifications

data class ReminderModel(
    val time: String,
    val title: String,
    val subtitle: String,
    val message: String
)
