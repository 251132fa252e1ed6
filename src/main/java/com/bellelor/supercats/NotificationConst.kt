/*
 * Holds notification channel ids, display names and notification ids. The names are read through
 * app when the object first loads, so it must not be touched before App.onCreate.
 */
package com.bellelor.supercats

object NotificationConst {
    const val CHANNEL_ID_BLE = "CHANNEL_BLE"
    const val CHANNEL_ID_REMINDER = "CHANNEL_Reminder"
    const val CHANNEL_ID_NOTIFY = "CHANNEL_NOTIFY"
    val CHANNEL_NAME_BLE = app.getString(R.string.notification_connected)
    val CHANNEL_NAME_REMINDER = app.getString(R.string.notification_reminder)
    val CHANNEL_NAME_NOTIFY = app.getString(R.string.notification_notify)
    const val NOTIFICATION_ID_BLE = 10
    const val NOTIFICATION_ID_REMINDER = 12
    const val NOTIFICATION_ID_NOTIFY = 11
}
