/*
 * Keeps one application Context per process; init must run in each process before get, which
 * otherwise logs the process id and throws.
 */
package com.cyvorio.pwendpointsdk.contract

import android.content.Context
import android.os.Process
import com.cyvorio.pwendpointsdk.logger.AvLogger

/**
 * Store [Application] [Context] for later use.
 */
object PwSdkContextHolder {
    private lateinit var appContext: Context

    fun init(context: Context) {
        // Keeps the application context rather than the passed one, so an Activity is not
        // retained.
        appContext = context.applicationContext
    }

    fun get(): Context {
        if (!this::appContext.isInitialized) {
            val pid = Process.myPid()
            AvLogger.logE(
                "CyvoRioAntivirusSdk",
                "PwSdkContextHolder is not initialized in process $pid"
            )

            throw NotInitialisedInNonMainProcessException(pid)
        }
        return appContext
    }
}
