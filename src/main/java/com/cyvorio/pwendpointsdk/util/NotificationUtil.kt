/*
 * Creates the low-importance channel and builds the two notifications the scanner uses, all tied
 * to the same channel ID.
 */
package com.cyvorio.pwendpointsdk.util

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Must run before either notification is posted on Android 8 and later, since both use this
 * channel ID.
 */
fun NotificationManagerCompat.createChannel() {
    val channel = NotificationChannelCompat.Builder(
        NotificationConstants.CHANNEL_ID,
        NotificationManagerCompat.IMPORTANCE_LOW
    ).setName(NotificationConstants.CHANNEL_NAME).build()
    createNotificationChannel(channel)
}

/**
 * Returns an ongoing, low-priority notification without posting it; the caller decides how to show
 * it.
 */
fun Context.buildAvNotification(): Notification {
    return NotificationCompat.Builder(this, NotificationConstants.CHANNEL_ID)
        .setSmallIcon(com.cyvorio.pwendpointsdk.R.drawable.ic_threat)
        .setContentTitle(getString(com.cyvorio.pwendpointsdk.R.string.notification_title))
        .setContentText(getString(com.cyvorio.pwendpointsdk.R.string.notification_text))
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setOngoing(true)
        .build()
}

@SuppressLint("MissingPermission")
fun Context.displayAvNotification(notificationManager: NotificationManagerCompat) {
    val notification = NotificationCompat.Builder(this, NotificationConstants.CHANNEL_ID)
        .setContentTitle(getString(com.cyvorio.pwendpointsdk.R.string.virus_found))
        .setContentText(getString(com.cyvorio.pwendpointsdk.R.string.please_scan))
        .setSmallIcon(com.cyvorio.pwendpointsdk.R.drawable.ic_threat)
        .build()

    // Reuses NOTIFICATION_ID, so each new alert replaces any notification already shown under that
    // ID instead of stacking.
    notificationManager.notify(NotificationConstants.NOTIFICATION_ID, notification)
}
