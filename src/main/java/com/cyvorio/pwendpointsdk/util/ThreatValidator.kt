package com.cyvorio.pwendpointsdk.util

import android.content.Context
import java.io.File

/**
 * Provides simple learnings used to determine how malicious a
 * threat may be.
 */
class ThreatValidator(private val context: Context) {
    /**
     * Does this [file] exist?
     */
    fun doesFileExist(file: File): Boolean {
        // A path that exists but cannot be read by this app may still report false.
        return file.exists()
    }

    /**
     * Is the application with the given [packageName] installed?
     */
    fun isAppInstalled(packageName: String): Boolean {
        // Relies on the Context extension, so results follow whatever package visibility the app
        // is granted.
        return context.isAppInstalled(packageName)
    }
}
