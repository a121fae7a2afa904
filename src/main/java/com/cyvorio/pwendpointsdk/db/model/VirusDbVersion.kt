package com.cyvorio.pwendpointsdk.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Virus database version name holder.
 *
 * @param id The id of the virus database file on the device.
 * @param versionName The version name of the virus database file on the device.
 */
@Entity(tableName = "virusdatabase_version")
data class VirusDbVersion(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "value")
    val versionName: String?,
)
