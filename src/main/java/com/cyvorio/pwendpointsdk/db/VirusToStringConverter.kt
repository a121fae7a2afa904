/*
 * Stores a list of virus entities as one JSON string column, using the default Json instance;
 * malformed JSON or unknown keys make decoding throw.
 */
package com.cyvorio.pwendpointsdk.db

import androidx.room.TypeConverter
import com.cyvorio.pwendpointsdk.db.model.VirusEntity
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object VirusToStringConverter {
    @TypeConverter
    fun fromString(value: String): List<VirusEntity> {
        return Json.decodeFromString<List<VirusEntity>>(value)
    }

    @TypeConverter
    fun fromList(list: List<VirusEntity>): String {
        return Json.encodeToString(list)
    }
}
