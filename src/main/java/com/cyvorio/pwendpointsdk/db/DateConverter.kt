/*
 * Converts Dates to and from epoch milliseconds for Room, passing null through unchanged in both
 * directions.
 */
package com.cyvorio.pwendpointsdk.db

import androidx.room.TypeConverter
import java.util.Date

object DateConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
