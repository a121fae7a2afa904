/*
 * Converts Instants to and from epoch milliseconds for Room; null passes through, and any
 * precision finer than a millisecond is dropped on write.
 */
package com.cyvorio.pwendpointsdk.db

import androidx.room.TypeConverter
import java.time.Instant

object InstantConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Instant? {
        return value?.let { Instant.ofEpochMilli(it) }
    }

    @TypeConverter
    fun instantToTimestamp(instant: Instant?): Long? {
        return instant?.toEpochMilli()
    }
}
