/*
 * Scans one entry by running an online scan concurrently with an offline one and merging their
 * findings. scanSingle waits for activation and signatures, then starts a producer whose
 * hashProvider feeds the offline scan. It stops that producer once the offline scan returns, then
 * awaits the online result. Invalid threats are dropped before the result is saved and returned.
 */
package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult
import java.time.Instant
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class ScanSingleBlock<T>(private val entriesScanner: EntriesScanner<T>,
                      private val mode: ScanMode,
                      private val entry: T) {
    /**
     * Declared on CoroutineScope so async runs the online scan as a child of the caller's scope.
     */
    suspend fun CoroutineScope.scanSingle(): ScanResult.Success {
        // Making sure we have all the required data
        entriesScanner.authTokenRepository.ensureActivated()
        entriesScanner.signaturesSynchronizer.awaitSignaturesReady(mode)
        val onlineScanner = entriesScanner.startProducer()
        // Run the online scan alongside the offline one
        val onlineScan: Deferred<OnlineScanResult> = async { entriesScanner.scanOnline(mode, onlineScanner) }
        val threats: MutableSet<DetectedThreat> = entriesScanner.scan(
            entry = entry,
            mode = mode,
            hashProvider = onlineScanner.hashProvider).toMutableSet()
        // Stopped only after the offline scan has finished using its hashProvider, and before
        // awaiting the online scan.
        entriesScanner.stopProducer(onlineScanner)
        // Await the online scan to complete
        val onlineScanResult: OnlineScanResult = onlineScan.await()
        // Any type other than SUCCESS keeps the offline threats unchanged and reports
        // isScannedOnline as false.
        val onlineOfflineSuccess: Boolean = when (onlineScanResult.onlineScanResultType) {
            OnlineScanResult.OnlineScanResultType.SUCCESS -> {
                entriesScanner.normaliseOnlineOfflineThreats(threats, onlineScanResult)
                true
            }

            else -> false
        }
        // A disallowed entry still reports its threats but sets scanCount and totalScanSize to 0
        // instead of 1.
        val allowed:Boolean = entriesScanner.allowEntryScanning(entry)

        // Save the scan result and we are done
        val scanResult: ScanResult.Success = ScanResult.Success(
            detectedThreats = threats.filter { it.isValid(entriesScanner.threatValidator) }.toSet(),
            totalScanSize = if(allowed) 1 else 0,
            scanCount = if(allowed) 1 else 0,
            isCancelled = false,
            scanningTime = Duration.ZERO,
            isScannedOnline = onlineOfflineSuccess,
            scanFinishedAt = Instant.now())
        // A non-empty set of detected threats is logged as a warning
        if (scanResult.detectedThreats.isNotEmpty()) {
            AvLogger.logW(entriesScanner.tag, "threats detected in $entry = ${scanResult.detectedThreats}")
        }

        // Saved before returning; scanningTime here is Duration.ZERO.
        entriesScanner.scanResultRepository.saveScanResult(scanResult)

        return scanResult
    }
}
