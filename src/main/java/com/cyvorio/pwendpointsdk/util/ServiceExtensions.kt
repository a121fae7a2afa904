/*
 * Leaves the foreground state and removes the service's ongoing notification.
 */
package com.cyvorio.pwendpointsdk.util

import android.app.Service

import androidx.core.app.ServiceCompat

fun Service.stopForeground(){
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
}
