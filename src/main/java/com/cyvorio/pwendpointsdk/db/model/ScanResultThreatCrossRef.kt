package com.cyvorio.pwendpointsdk.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * Entity to represent the many-to-many relationship between ScanResultEntity and UniqueThreat.
 * @property isScannedOnline indicates whether the threat was detected during an online scan.
 */
@Entity(
    tableName = "scan_result_threat",
    foreignKeys = [
        ForeignKey(
            entity = ScanResultEntity::class,
            parentColumns = ["id"],
            childColumns = ["scanResultId"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = UniqueThreat::class,
            parentColumns = ["id"],
            childColumns = ["threatId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        androidx.room.Index(value = ["scanResultId"]),
        androidx.room.Index(value = ["threatId"]),
    ],
    primaryKeys = ["scanResultId", "threatId"]
)
/**
 * Row links one scan result to one threat; the composite key stops the same pair from being stored
 * twice. Deleting either parent removes the row.
 */
data class ScanResultThreatCrossRef(
    val scanResultId: String,
    val threatId: Int,
    @ColumnInfo(defaultValue = "0")
    val isScannedOnline: Boolean = false,
)
