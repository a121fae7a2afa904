/*
 * Runs a scan and sends each progress step to both the internal progress flow and the repository,
 * then completes the result deferred with a final, cancelled or error result.
 */
package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScanResultType
import com.cyvorio.pwendpointsdk.logger.AvLogger
import java.util.concurrent.CancellationException

internal suspend fun AbstractOngoingScanner.runScanDeferred(
    mode: ScanMode,
    type: ScanResultType
) {
    try {
        val scanResult = scanEntries(mode, type) { scanProgress ->
            AvLogger.logV("OngoingScan", "emit progress $scanProgress")
            internalProgressFlow.emit(scanProgress)
            scanRepository.onProgress(scanProgress)
        }
        AvLogger.logV("OngoingScan", "Scan completed $scanResult")
        // Does nothing when resultDeferred is null.
        resultDeferred?.complete(scanResult)
    } catch (e: CancellationException) {
        AvLogger.logD("OngoingScan", "Complete with an intermediate result")
        // Cancellation yields the result from onScanCancelledResult instead of an error.
        resultDeferred?.complete(onScanCancelledResult())
    } catch (thr: Throwable) {
        AvLogger.logE("OngoingScan", "Scan error", thr)
        // Any other failure becomes ScanResult.Error carrying the thrown cause.
        resultDeferred?.complete(ScanResult.Error(thr))
    } finally {
        // resetScan runs on every path, including cancellation and errors.
        resetScan()
    }
}
