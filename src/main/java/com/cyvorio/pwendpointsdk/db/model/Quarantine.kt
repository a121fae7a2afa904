/*
 * Room table that records quarantined files, each with a timestamp, virus name, file path and
 * backupFile string.
 */
package com.cyvorio.pwendpointsdk.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * The unique (virusName, filePath) index allows one row per virus name per path, so one path can
 * appear under several virus names.
 */
@Entity(
    tableName = "quarantine",
    indices = [Index(value = ["virusName","filePath"], unique = true)],
)
/**
 * The fields are var, so a row can be changed in place; Room needs a type converter to store Date.
 */
data class Quarantine(
    @ColumnInfo(defaultValue = "0")
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    @ColumnInfo(defaultValue = "")
    var dateTime: Date,
    @ColumnInfo(defaultValue = "")
    var virusName: String,
    @ColumnInfo(defaultValue = "")
    var filePath: String,
    @ColumnInfo(defaultValue = "")
    var backupFile: String,
)
