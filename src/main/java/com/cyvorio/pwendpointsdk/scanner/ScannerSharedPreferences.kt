/*
 * Stores when the scanner signatures were last updated in a private SharedPreferences file and
 * reads it back. Writes store epoch milliseconds, while reads accept that Long or an older
 * "dd-MM-yyyy" string, and fall back to Date(0) when the key is missing, unparsable or of another
 * type.
 */
package com.cyvorio.pwendpointsdk.scanner

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.cyvorio.pwendpointsdk.logger.AvLogger

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScannerSharedPreferences(private val prefs: SharedPreferences) {

    constructor(context: Context) : this(
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    )

    fun saveSignaturesUpdateDate(date: Date) {
        // commit = true writes synchronously, so the date is persisted before this returns.
        prefs.edit(commit = true) { putLong(DB_UPDATE_DATE, date.time) }
    }

    fun getSignaturesUpdateDate(): Date {
        // The untyped map entry is read first so its type can be checked, since getLong on a
        // String value throws.
        val rawValue = prefs.all[DB_UPDATE_DATE]
        return when (rawValue) {
            // Older versions stored the date as a formatted string
            is String -> {
                val sdf = SimpleDateFormat(LEGACY_DATE_FORMAT, Locale.getDefault())
                try {
                    sdf.parse(rawValue)!!
                } catch (e: Exception) {
                    AvLogger.logV(TAG, "Error while parsing signature update date: $e")
                    Date(0L)
                }
            }

            is Long -> Date(prefs.getLong(DB_UPDATE_DATE, 0L))
            else -> Date(0L)
        }
    }

    fun clear() {
        // The default edit applies asynchronously, unlike the save above.
        prefs.edit { remove(DB_UPDATE_DATE) }
    }

    companion object {
        private const val TAG = "ScannerSharedPreferences"
        private const val PREFS_NAME = "ScannerSDK"
        private const val DB_UPDATE_DATE = "DB_UPDATE_DATE"
        private const val LEGACY_DATE_FORMAT = "dd-MM-yyyy"
    }
}
