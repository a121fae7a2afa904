package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanProgress
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScanResultType
import com.cyvorio.pwendpointsdk.db.model.groupByPathToDetectedThreats
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult
import kotlin.time.measureTimedValue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Scans every entry concurrently while one consumer gathers online results; returns success even
 * when the online scan fails, keeping offline detections only, except in MAX mode, where the
 * failure fails the scan.
 */
internal suspend fun <T> EntriesScanner<T>.scanEntriesAction(
    mode: ScanMode,
    type: ScanResultType,
    onProgress: suspend (ScanProgress) -> Unit,
): ScanResult.Success =
    coroutineScope {

        prepareEntriesScan(mode, type)

        // Initialize scan metrics
        currentScanMode = mode
        // Start time is taken before the empty check, so an empty scan still reports a start and a
        // near-zero duration.
        scanStartTimeMillis = System.currentTimeMillis()

        val scanDuration = measureTimedValue {
            // If there are no entries,
            // we do not initiate the online scan
            if (entries.isNotEmpty()) {
                // The producer must be stopped after all entry scans finish, or the online
                // consumer never completes and the await below hangs.
                val onlineScanner = startProducer()
                // Caps entry scans feeding the online scanner at four concurrent holders of a
                // token.
                val onlineScanTokens = Semaphore(EntriesScanner.PERFORMANCE_CANCELLATION_BALANCED_SIZE)

                // Flag to determine if the scan was completed online
                isScannedOnline = false

                // Scan consumer for online results
                val onlineScan = async {
                    // Online detections are added to the same list the entry scans fill, before
                    // normalization merges the two.
                    performOnlineScan(mode, onlineScanner) { chunkScanResult ->

                        detectedThreats.addAll(
                            chunkScanResult.detections.groupByPathToDetectedThreats(true)
                        )
                    }
                }
                // Scan consumers, using coroutines:
                val entryScans = entries.map { entry ->
                    async { scanEntry(onlineScanTokens, entry, type, onProgress, mode, onlineScanner) }
                }

                // Await all entry scans
                entryScans.awaitAll()

                // End the producer job
                stopProducer(onlineScanner)

                // Wait for and process online results
                val onlineScanResult = onlineScan.await()

                AvLogger.logD(tag, "Detections count (before normalization): ${detectedThreats.size}")
                // Normalization and the online flag apply only on SUCCESS; any other result leaves
                // the offline detections as they are.
                if (onlineScanResult.onlineScanResultType == OnlineScanResult.OnlineScanResultType.SUCCESS) {
                    normaliseOnlineOfflineThreats(detectedThreats, onlineScanResult)
                    isScannedOnline = true
                }
                AvLogger.logD(tag, "Detections count (after normalization): ${detectedThreats.size}")
            }
        }.duration

        successfulScanResult(scanDuration)
    }
