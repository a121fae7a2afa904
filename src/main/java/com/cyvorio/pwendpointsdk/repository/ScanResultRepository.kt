package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.db.dao.ScanResultDao
import com.cyvorio.pwendpointsdk.db.dao.UniqueThreatDao
import com.cyvorio.pwendpointsdk.db.model.ScanResultThreatCrossRef
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.provider.ScanConfigurationProvider
import com.cyvorio.pwendpointsdk.scan.local.LocalThreatSource
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import java.time.Instant
import kotlin.time.Duration
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Repository for managing scan results.
 *
 * **Persistence:**
 * - Saves scan results via Room
 * - Persists detected threats into the unique_threats table
 *
 * **Eviction (Cleanup):**
 * - Removes scan results older than a retention period via [evictOldResults]
 *
 * **Threading:** All database operations run on [AppDispatchers.io] dispatcher.
 */
internal class ScanResultRepository(
    private val scanResultDao: ScanResultDao,
    private val uniqueThreatDao: UniqueThreatDao,
    private val appDispatchers: AppDispatchers,
    private val scanConfigurationProvider: ScanConfigurationProvider,
    private val localThreatSource: LocalThreatSource
) {

    /**
     * With no replay and one slot of extra buffer, emit never suspends: if a subscriber is slow,
     * the oldest pending result is dropped in favour of the newest, and late subscribers never see
     * earlier results.
     */
    private val _scanResult = MutableSharedFlow<ScanResult>(
        replay = 0,
        extraBufferCapacity = 1, // Buffer for 1 scan result
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    companion object {
        private const val TAG = "ScanResultRepository"
    }

    /**
     * Hot stream of scan results.
     * Subscribers will only receive results emitted *after* they start collecting.
     * This is the central event bus for scan completions.
     */
    val scanResult: SharedFlow<ScanResult> = _scanResult

    /**
     * Saves a scan result to the database.
     *
     * @param scanResult Initial scan result
     */
    suspend fun saveScanResult(
        scanResult: ScanResult.Success
    ) = withContext(appDispatchers.io()) {
        val scanSummary = scanResult.toScanSummary()
        scanResultDao.insert(scanSummary)
        // Each threat of the result is linked to its unique_threat row, so getScanResultById can
        // give the threats back.
        val threatLinks = persistThreatsAndGetIds(scanResult.detectedThreats).map { (threatId, isScannedOnline) ->
            ScanResultThreatCrossRef(scanSummary.id, threatId, isScannedOnline)
        }
        scanResultDao.insertThreats(threatLinks)
        evictOldResults(scanConfigurationProvider.getScannerConfiguration().scanResultRetentionPeriod)
        AvLogger.logD(TAG, "Scan result saved with ID: ${scanSummary.id}")
    }

    /**
     * Retrieves a scan result by its ID.
     *
     * @param id Scan ID
     * @return ScanResult object or null if not found
     */
    suspend fun getScanResultById(id: String): ScanResult.Success? = withContext(appDispatchers.io()) {
        val scanSummary = scanResultDao.getById(id) ?: return@withContext null
        // The file paths are fetched in a separate query after the summary lookup, so the result
        // is only complete if both reads see the same data.
        val queriedFiles = scanResultDao.getIdFilePathJoinOfAScanId(scanSummary.id)
        // Return the constructed ScanResult object
        return@withContext scanSummary.toScanResult(filePaths = queriedFiles)
    }

    /**
     * Clears all scan results from the database.
     *
     * Use with caution.
     */
    suspend fun clearAllScanResults() = withContext(appDispatchers.io()) {
        try {
            // Delete all scan results
            scanResultDao.deleteAll()

            AvLogger.logD(TAG, "All scan results cleared")
        } catch (  exception: Exception) {
            AvLogger.logE(TAG, "Error clearing scan results", exception)
        }
    }

    /**
     * Evicts old scan results based on retention period.
     * An INFINITE retention period disables eviction.
     *
     * @param retentionPeriod Duration to retain scan results
     */
    private suspend fun evictOldResults(retentionPeriod: Duration) {
        // This check must come before the conversion below, because an infinite Duration has no
        // meaningful millisecond count to subtract from the current time.
        if (retentionPeriod == Duration.INFINITE) {
            AvLogger.logD(TAG, "Eviction disabled (retention period is INFINITE)")
            return
        }

        // The retention period is applied in whole milliseconds relative to the current time, e.g.
        // a 7-day retention gives a cutoff of now minus 604,800,000 ms.
        val cutoffDate = Instant.now().minusMillis(retentionPeriod.inWholeMilliseconds)

        val deletedCount = scanResultDao.deleteResultsOlderThan(cutoffDate)

        // Zero deletions are routine, so only real evictions are logged.
        if (deletedCount > 0) {
            AvLogger.logD(TAG, "Evicted $deletedCount old scan results (older than $cutoffDate)")
        }
    }


    /**
     * Inserts a record into the unique_threats table for every threat entry of each
     * detected threat and returns a list mapping each threat ID to its isScannedOnline flag.
     *
     * When the insert does not produce a new row, the ID of the existing row with the
     * same path and virus name is used instead.
     */
    private suspend fun persistThreatsAndGetIds(
        detectedThreats: Set<DetectedThreat>
    ): List<Pair<Int, Boolean>> {
        // The list can hold fewer entries than there are threat entries when a duplicate row
        // cannot be found again, and it holds more than one entry per DetectedThreat when that
        // threat has several infos.
        val result = mutableListOf<Pair<Int, Boolean>>()

        detectedThreats.forEach { detectedThreat ->
            val isScannedOnline = when (detectedThreat) {
                is DetectedThreat.MaliciousApp -> detectedThreat.isScannedOnline
                is DetectedThreat.MaliciousFile -> detectedThreat.isScannedOnline
            }

            // Each threat entry becomes its own row, so one app or file with several virus names
            // produces several unique_threats rows.
            detectedThreat.threats.forEach { threatInfo ->
                val uniqueThreat = when (detectedThreat) {
                    is DetectedThreat.MaliciousApp -> UniqueThreat(
                        virusName = threatInfo.virusName,
                        entryName = detectedThreat.packageName,
                        appName = detectedThreat.appName,
                        date = detectedThreat.checkTime,
                        ignoreThreat = false,
                        path = detectedThreat.path,
                        isApplication = true
                    )

                    is DetectedThreat.MaliciousFile -> UniqueThreat(
                        virusName = threatInfo.virusName,
                        entryName = detectedThreat.fileName,
                        appName = null,
                        date = detectedThreat.checkTime,
                        ignoreThreat = false,
                        path = detectedThreat.path,
                        isApplication = false
                    )
                }

                val insertResult = localThreatSource.saveThreat(uniqueThreat)

                // saveThreat returns the new rowid, and -1 when the threat was already stored, so only a
                // positive value is a fresh unique_threats ID.
                if (insertResult > 0) {
                    result += insertResult.toInt() to isScannedOnline
                } else {
                    // An ignored insert is treated as a duplicate of an existing row with this
                    // path and virus name; if that row is not found, this threat entry adds
                    // nothing to the result.
                    val existingThreat = uniqueThreatDao.getThreatsByPath(detectedThreat.path)
                        .firstOrNull { it.virusName == threatInfo.virusName }
                    existingThreat?.let {
                        result += it.id to isScannedOnline
                    }
                }
            }
        }

        return result
    }

    suspend fun onScanEnded(scanResult: ScanResult) {
        // This goes to the hot flow only and does not persist anything; saving is a separate call.
        _scanResult.emit(scanResult)
    }
}
