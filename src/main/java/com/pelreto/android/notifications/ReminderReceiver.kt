/*
 * Turns the web app's reminder list into daily repeating alarms, and turns each alarm's firing
 * into a notification. schedule first cancels the earlier alarms of a kind. It then sets one alarm
 * per JSON item, and each alarm's intent carries that item's texts. onReceive reads the texts back
 * for NotificationHelper. The ids of each kind are kept in shared preferences so cancel can
 * rebuild the same PendingIntents later.
 */
package com.pelreto.android.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.pelreto.android.util.MESSAGE_KEY
import com.pelreto.android.util.PARAMS_KEY
import com.pelreto.android.util.REMINDERS
import com.pelreto.android.util.REMINDER_IDS
import com.pelreto.android.util.REMINDER_IDS_WITH_PARAMS
import com.pelreto.android.util.SUBTITLE_KEY
import com.pelreto.android.util.TITLE_KEY
import com.pelreto.android.util.getSharedPreferences
import com.pelreto.android.util.put
import java.util.Calendar

/**
 * Started by the daily alarm of a reminder; posts it through NotificationHelper.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Missing title or message become empty strings; subtitle and params stay null when
        // absent.
        NotificationHelper.showNotification(
            context = context,
            model = NotificationModel(
                title = intent.getStringExtra(TITLE_KEY) ?: "",
                subtitle = intent.getStringExtra(SUBTITLE_KEY),
                message = intent.getStringExtra(MESSAGE_KEY) ?: "",
                params = intent.getStringExtra(PARAMS_KEY)
            ),
            type = NotificationType.NOTIFICATION_TYPE_REMINDER
        )
    }

    companion object {

        /**
         * Replaces the alarms of one kind (REMINDERS or REMINDERS_WITH_PARAMS) with one daily alarm
         * for each item of the JSON array. The kind is the intent's action, so the alarms of the two
         * kinds stay apart; the ids of each kind are kept under its own key.
         */
        fun schedule(context: Context, kind: String, json: String) {
            // Cancelling first drops alarms left from a longer earlier list; if the JSON then
            // fails to parse, the kind is left with no alarms at all.
            cancel(context, kind)
            val times = Gson().fromJson(json, Array<ReminderModel>::class.java)
            // The same array is read twice, once for times and once for texts, and zip pairs the
            // two by position.
            val models = Gson().fromJson(json, Array<NotificationModel>::class.java)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The position becomes the request code: three items give ids 0, 1 and 2, stored
            // afterwards as "0,1,2".
            times.zip(models).forEachIndexed { id, (reminder, model) ->
                val intent = alarmIntent(context, kind)
                    .putExtra(TITLE_KEY, model.title)
                    .putExtra(SUBTITLE_KEY, model.subtitle)
                    .putExtra(MESSAGE_KEY, model.message)
                // params is only added when set, so onReceive reads null for it otherwise.
                model.params?.let { intent.putExtra(PARAMS_KEY, it) }
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    nextOccurrence(reminder.time),
                    AlarmManager.INTERVAL_DAY,
                    pendingIntent(context, id, intent)
                )
            }
            context.getSharedPreferences().put(idsKey(kind), times.indices.joinToString(","))
        }

        fun cancel(context: Context, kind: String) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // An empty stored value splits into one empty string, which the filter drops, so
            // nothing is cancelled.
            context.getSharedPreferences().getString(idsKey(kind), "")!!.split(",").filter { it.isNotEmpty() }
                .forEach { alarmManager.cancel(pendingIntent(context, it.toInt(), alarmIntent(context, kind))) }
            context.getSharedPreferences().put(idsKey(kind), "")
        }

        private fun idsKey(kind: String) = if (kind == REMINDERS) REMINDER_IDS else REMINDER_IDS_WITH_PARAMS

        private fun alarmIntent(context: Context, kind: String) =
            Intent(context, ReminderReceiver::class.java).setAction(kind)

        /**
         * Alarms match on request code, action and component but not on extras. cancel can
         * therefore find them without the texts, and equal ids of the two kinds stay apart by
         * their actions. FLAG_UPDATE_CURRENT puts the newest extras in place.
         */
        private fun pendingIntent(context: Context, id: Int, intent: Intent): PendingIntent =
            PendingIntent.getBroadcast(
                context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        // "HH:mm" today in the device's time zone, or tomorrow once that time has passed.
        private fun nextOccurrence(time: String): Long {
            val (hour, minute) = time.split(":").map { it.toInt() }
            val calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // "07:30" gives 7 and 30. Checked at 09:00 that moment has passed, so the first alarm
            // is tomorrow at 07:30; a time equal to now also moves a day.
            if (calendar.timeInMillis <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_YEAR, 1)
            return calendar.timeInMillis
        }
    }
}
