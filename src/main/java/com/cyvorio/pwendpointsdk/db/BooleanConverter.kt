/*
 * Maps Booleans to the strings "1" and "0" for Room; any other string, including "true", reads as
 * false.
 */
package com.cyvorio.pwendpointsdk.db

import androidx.room.TypeConverter

object BooleanConverter {
    @TypeConverter
    fun fromBoolean(value: Boolean): String {
        return if (value) "1" else "0"
    }

    @TypeConverter
    fun toBoolean(value: String): Boolean {
        return value == "1"
    }
}
