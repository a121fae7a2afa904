package com.cyvorio.pwendpointsdk.contract

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Progress for one scan session; partial results are merged with plus, starting from ZERO.
 */
@Parcelize
data class ScanProgress(
    /**
     * Entry that was scanned in this progress update.
     */
    val scannedEntry: ScanEntry? = null,

    /**
     * Entries currently being scanned.
     */
    val scanningEntries: Set<ScanEntry> = emptySet(),

    /**
     * Count of the entries scanned in the scan session.
     */
    val scanCount: Int,

    /**
     * Count of infected entries in a scan session.
     */
    val infectedEntryCount: Int,

    /**
     * Total size of the entries that need to be scanned in the scan session.
     */
    val totalScanSize: Int,

    /**
     * Percent of the current scan session that has been scanned.
     */
    val percent: Int,

    /**
     * The type of scan that was made.
     */
    val type: ScanResultType = ScanResultType.ON_DEMAND
) : Parcelable {

    /**
     * Title of the current scanned entry in the [ScanProgress].
     */
    val title: String?
        get() = scannedEntry?.title

    /**
     * Adds two [ScanProgress]' values and returns it in a new [ScanProgress].
     */
    operator fun plus(other: ScanProgress): ScanProgress {
        // totalScanSize is used as an entry count here, not a byte size.
        val totalEntries = totalScanSize + other.totalScanSize
        val scannedEntries = scanCount + other.scanCount

        // copy keeps this side's scannedEntry and type; only the counts and scanningEntries are
        // merged.
        return copy(
            scanningEntries = scanningEntries + other.scanningEntries,
            scanCount = scannedEntries,
            infectedEntryCount = infectedEntryCount + other.infectedEntryCount,
            totalScanSize = totalEntries,
            percent = if (totalEntries > 0)
                (scannedEntries.toFloat() / totalEntries * 100).toInt().coerceAtMost(100)
            else
                0
        )
    }


    companion object {
        /**
         * Neutral start for plus: all counts are zero, so merging with it adds nothing to the
         * other side's counts.
         */
        val ZERO = ScanProgress(scanCount = 0, infectedEntryCount =  0, totalScanSize = 0, percent = 0)
    }
}
