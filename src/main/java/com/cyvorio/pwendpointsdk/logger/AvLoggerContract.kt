/*
 * Declares file-logging controls: toggling file output with a size cap, and fetching or deleting
 * the log file.
 */
package com.cyvorio.pwendpointsdk.logger

import java.io.File

interface AvLoggerContract {
    suspend fun enableLogToFile(isEnabled: Boolean, fileSizeLimit: Long = 8 * 1024 * 1024) // default 8MB
    suspend fun getLogFile(): File?
    suspend fun clearLogs()
}
