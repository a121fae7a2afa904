/*
 * Room row that summarises one scan run under a string id set by the caller.
 */
package com.cyvorio.pwendpointsdk.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * Indexing scanFinishedAt lets queries sort or filter by finish time.
 */
@Entity(
    tableName = "scan_result",
    indices = [Index("scanFinishedAt")]
)
/**
 * Room needs a type converter to store Instant; the column default makes isScannedOnline false
 * where no value is given.
 */
data class ScanResultEntity(
    @PrimaryKey
    val id: String,
    val scanningTimeMillis: Long,
    val totalScanSize: Int,
    val scanCount: Int,
    val isCancelled: Boolean,
    val scanFinishedAt: Instant,
    val threatsCount: Int,
    @ColumnInfo(defaultValue = "0")
    val isScannedOnline: Boolean = false
)
