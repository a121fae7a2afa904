/*
 * Room result row that flattens UniqueThreat's columns together with an isScannedOnline flag.
 */
package com.cyvorio.pwendpointsdk.db.model

import androidx.room.ColumnInfo
import androidx.room.Embedded

data class ConfirmedThreat(
    @Embedded
    val threat: UniqueThreat,

    @ColumnInfo("isScannedOnline")
    val isScannedOnline: Boolean,
)
