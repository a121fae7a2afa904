/*
 * Singleton logger that sends each message to Android logcat and, when file output is enabled,
 * also writes it as logcat-style text to one file under the app's files directory. initialize must
 * run before any file operation, because the file path comes from the stored application context.
 * The logV to logE helpers all lead into log, which filters by the current level, writes to
 * logcat, then formats the text and passes it to writeLog. writeLog keeps the file within the
 * configured byte limit by starting the file over once an append would pass that limit.
 */
package com.cyvorio.pwendpointsdk.logger

import android.content.Context
import android.os.Process
import android.util.Log
import com.cyvorio.pwendpointsdk.contract.LogLevel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AvLogger : AvLoggerContract {

    private const val LOG_DIR = "logs"
    private const val LOG_FILE_NAME = "avsdk.log"

    /**
     * SimpleDateFormat is not thread-safe, so formatLogcatLine formats under a lock on it.
     */
    private val logcatFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Holds the application context, not the caller's context, so the singleton does not keep a
     * shorter-lived one; it stays null until initialize runs.
     */
    private var appContext: Context? = null
    private var currentLevel: LogLevel = LogLevel.DEBUG
    private var writeLogToFileEnabled: Boolean = false
    /**
     * Stays 0 until enableLogToFile sets it.
     */
    private var logFileSizeLimit: Long = 0L

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    fun setLogLevel(level: LogLevel) {
        currentLevel = level
    }

    fun logV(tag: String, message: String, exception: Throwable? = null) =
        log(LogLevel.VERBOSE, tag, message, exception)

    fun logD(tag: String, message: String, exception: Throwable? = null) =
        log(LogLevel.DEBUG, tag, message, exception)

    fun logI(tag: String, message: String, exception: Throwable? = null) =
        log(LogLevel.INFO, tag, message, exception)

    fun logW(tag: String, message: String, exception: Throwable? = null) =
        log(LogLevel.WARN, tag, message, exception)

    fun logE(tag: String, message: String, exception: Throwable? = null) =
        log(LogLevel.ERROR, tag, message, exception)

    private fun log(level: LogLevel, tag: String, message: String, exception: Throwable?) {
        // A message is dropped when its level's priority is below the current level's, so it
        // reaches neither logcat nor the file.
        if (level.priority < currentLevel.priority) return

        when (level) {
            LogLevel.VERBOSE -> Log.v(tag, message, exception)
            LogLevel.DEBUG   -> Log.d(tag, message, exception)
            LogLevel.INFO    -> Log.i(tag, message, exception)
            LogLevel.WARN    -> Log.w(tag, message, exception)
            LogLevel.ERROR   -> Log.e(tag, message, exception)
            else -> {}
        }

        // File output only when it has been enabled
        if (!writeLogToFileEnabled) return

        // Errors from formatting or writing are caught and reported to logcat only, so a logging
        // call does not throw back to its caller; this includes a missing context before
        // initialize.
        try {
            when (TestModeProvider.testMode) {
                TestModeProvider.TestMode.NONE -> {
                    writeLog(formatLogcatLine(level, tag, message))
                }

                TestModeProvider.TestMode.UNIT,
                TestModeProvider.TestMode.ROBOLECTRIC -> {
                    // No files during local tests
                }

                TestModeProvider.TestMode.UI,
                TestModeProvider.TestMode.INSTRUMENTAL -> {
                    // no-op: skip file writes during instrumented tests
                }
            }

        } catch (e: Exception) {
            Log.e("AvLogger", "Failed to write log to file: ${e.message}")
        }
    }

    private fun formatLogcatLine(level: LogLevel, tag: String, message: String): String {
        // The shared format is not safe for concurrent use, so threads take turns.
        val timestamp = synchronized(logcatFormat) { logcatFormat.format(Date()) }
        val pid = Process.myPid()
        val tid = Process.myTid()
        val appName = appContext?.packageName ?: "?"
        val priorityChar = level.toLogcatPriority()
        return buildString {
            // Each line of a multi-line message gets the same header. For example, "a\nb" becomes
            // two lines, and a pid of 1234 is right-padded to width 5 as " 1234".
            message.split("\n").forEach { line ->
                append(String.format(Locale.US, "%s %5d %5d %c %s %s: %s\n",
                    timestamp, pid, tid, priorityChar, appName, tag, line
                ))
            }
        }
    }

    private fun LogLevel.toLogcatPriority(): Char = when (this) {
        LogLevel.VERBOSE -> 'V'
        LogLevel.DEBUG   -> 'D'
        LogLevel.INFO    -> 'I'
        LogLevel.WARN    -> 'W'
        LogLevel.ERROR   -> 'E'
        // NONE has no logcat letter of its own, so it is shown as V.
        LogLevel.NONE    -> 'V'
    }

    /**
     * Turns writing logs to file on or off; turning it off deletes the log file.
     * @param isEnabled
     * @param fileSizeLimit
     */
    override suspend fun enableLogToFile(isEnabled: Boolean, fileSizeLimit: Long) {
        // The flag and limit are set before clearLogs runs, so later writes see the new state.
        writeLogToFileEnabled = isEnabled
        logFileSizeLimit = fileSizeLimit
        // Disabling deletes the file, while enabling keeps any existing file.
        if (!isEnabled) clearLogs()
    }

    /**
     * Returns the log file to be uploaded or shared
     */
    override suspend fun getLogFile(): File = provideLogFile()

    /**
     * Removes the log file
     */
    override suspend fun clearLogs() {
        try {
            provideLogFile().delete()
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception has no localized message.
            val errorMessage = e.localizedMessage ?: "Clear logs failed, unknown error occurred."
            Log.e("AvLogger", errorMessage)
        }
    }

    /**
     * Locking on the object keeps the length check and the write together, so concurrent writers
     * cannot interleave between them.
     */
    @Synchronized
    private fun writeLog(formattedMessage: String) {
        val logFile = provideLogFile()
        // With the 8,388,608-byte default, a file at 8,388,600 bytes plus a 20-byte line gives
        // 8,388,620, which is over the limit, so the file is rewritten with only that line.
        if (logFile.length() + formattedMessage.toByteArray().size > logFileSizeLimit) {
            logFile.writeText(formattedMessage)
        } else {
            logFile.appendText(formattedMessage)
        }
    }

    private fun provideLogFile(): File {
        // Throws IllegalArgumentException if initialize was never called. getLogFile passes this
        // on to its caller, while log and clearLogs catch it.
        val ctx = requireNotNull(appContext)
        val logDir = File(ctx.filesDir, LOG_DIR)
        // The directory is created on demand on every call, so a deleted directory is rebuilt
        // before the next write.
        if (!logDir.exists()) logDir.mkdirs()
        return File(logDir, LOG_FILE_NAME)
    }
}
