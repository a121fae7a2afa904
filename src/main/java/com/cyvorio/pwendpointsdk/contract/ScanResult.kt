/*
 * Represents a scan outcome as either a parcelable Success summary or an Error carrying the thrown
 * cause; partial successes merge with plus.
 */
package com.cyvorio.pwendpointsdk.contract

import android.os.Parcelable
import java.time.Instant
import java.util.UUID
import kotlin.time.Duration
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.TypeParceler

sealed class ScanResult {
    @Parcelize
    data class Success(
        val detectedThreats: Set<DetectedThreat>,
        val totalScanSize: Int,
        val scanCount: Int,
        val isCancelled: Boolean,
        val scanningTime: Duration,
        val isScannedOnline: Boolean,
        val id: String = UUID.randomUUID().toString(),
        @TypeParceler<Instant, InstantParceler>()
        val scanFinishedAt: Instant = Instant.now(),
    ) : ScanResult(), Parcelable {

        fun isClear(): Boolean = detectedThreats.isEmpty()

        /**
         * Threat sets are unioned so duplicates collapse, sizes and counts add, time takes the
         * longer (3s + 5s gives 5s), the result is cancelled if either was and online only if both
         * were, and id and finish time come from the left operand.
         */
        operator fun plus(other: Success): Success {
            return Success(
                detectedThreats = detectedThreats + other.detectedThreats,
                isCancelled = isCancelled || other.isCancelled,
                totalScanSize = totalScanSize + other.totalScanSize,
                scanCount = scanCount + other.scanCount,
                scanningTime = maxOf(scanningTime, other.scanningTime),
                isScannedOnline = isScannedOnline && other.isScannedOnline,
                id = id,
                scanFinishedAt = scanFinishedAt,
            )
        }
    }

    /**
     * Unlike Success, this is not Parcelable.
     */
    data class Error(
        val error: Throwable,
    ) : ScanResult()
}
