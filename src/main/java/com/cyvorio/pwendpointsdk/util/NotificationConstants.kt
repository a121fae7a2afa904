/*
 * Shared ID and names for the scanner's single notification channel.
 */
package com.cyvorio.pwendpointsdk.util

object NotificationConstants {
    const val NOTIFICATION_ID = 1
    const val CHANNEL_NAME = "File Observer"
    const val CHANNEL_ID = "FileObserverChannel"
}
