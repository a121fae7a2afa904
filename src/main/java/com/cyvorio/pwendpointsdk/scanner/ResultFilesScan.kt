/*
 * Runs the file-entry scan and merges each file progress update with app progress. Each update is
 * first stored in the shared fileProgress reference. It is then added to the current appProgress
 * value and passed, with the callback, to onScanAllProgress.
 */
package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanProgress
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScanResultType
import com.cyvorio.pwendpointsdk.logger.AvLogger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// File part of a full scan; reports file progress combined with the current app progress.
internal class ResultFilesScan(
    private val scanner: ScanAllOngoingScanner,
    private val mode: ScanMode,
    private val type: ScanResultType,
    private val fileProgress: AtomicReference<ScanProgress>,
    private val appProgress: AtomicReference<ScanProgress>,
    private val onProgress: suspend (ScanProgress) -> Unit
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope): ScanResult.Success {
        // The scan's Success result is returned directly, and the lambda handles every progress
        // update that scanEntries reports.
        return scanner.fileScanner.scanEntries(mode = mode, type = type) { scanProgress ->
            fileProgress.set(scanProgress)
            AvLogger.logD(scanner.tag, "scanAll progress = ${scanProgress + appProgress.get()}")
            onScanAllProgress(scanner, onProgress, scanProgress + appProgress.get())
        }
    }
}
