/*
 * Runs an app scan and a file scan from the filesystem root at the same time and merges both into
 * one result. scanEntries prepares both sub-scanners, seeds two AtomicReferences with their
 * progress, then each async branch stores its own latest progress and reports it summed with the
 * other branch's last stored value. After both awaits, the sub-scanners' state is reset. On
 * cancellation, the two sub-scanners' cancelled results are added together.
 */
package com.cyvorio.pwendpointsdk.scanner

import androidx.annotation.WorkerThread
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanProgress
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScanResultType
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.repository.ScanRepository
import com.cyvorio.pwendpointsdk.repository.ScanResultRepository
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class ScanAllOngoingScanner(
    private val appsScanner: AppScanner,
    internal val fileScanner: FileScanner,
    private val fileFactory: FileFactory,
    dispatchers: AppDispatchers,
    scanRepository: ScanRepository,
    scanResultRepository: ScanResultRepository,
) : AbstractOngoingScanner(dispatchers, scanRepository, scanResultRepository) {

    override val tag: String
        get() = requireNotNull(ScanAllOngoingScanner::class.simpleName)

    @WorkerThread
    override suspend fun scanEntries(
        mode: ScanMode,
        type: ScanResultType,
        onProgress: suspend (progress: ScanProgress) -> Unit,
    ): ScanResult = coroutineScope {
        // This local wrapper binds this scanner and the caller's onProgress, so each branch passes
        // only the progress value.
        suspend fun onScanAllProgress(scanProgress: ScanProgress) =
            onScanAllProgress(this@ScanAllOngoingScanner, onProgress, scanProgress)

        // The sub-scanners are prepared before the progress snapshots below are taken.
        appsScanner.activateInstalledAppsMode()
        appsScanner.prepareEntriesScan(mode, type)
        fileScanner.prepareTargetDirScan(fileFactory.rootDirectory(), mode)

        // Each branch writes only its own reference and reads the other's, so either side can
        // report a combined total without waiting.
        val appScanProgress = AtomicReference(appsScanner.scanProgress)
        val fileScanProgress = AtomicReference(fileScanner.scanProgress)

        val scanAppsResult = async {
            appsScanner.scanEntries(mode, type) { progress ->
                appScanProgress.set(progress)
                // Adds the app scan's fresh progress to the file scan's last stored value.
                onScanAllProgress(progress + fileScanProgress.get())
            }
        }
        val scanFilesResult = async {
            // The file branch gets both references and the caller's callback, and is invoked with
            // this async block's scope.
            ResultFilesScan(this@ScanAllOngoingScanner, mode, type, fileScanProgress, appScanProgress, onProgress)(this)
        }
        // Both sub-scans run concurrently and are awaited only here, so the combined result waits
        // for the slower one.
        val combinedScanResult = scanAppsResult.await() + scanFilesResult.await()

        AvLogger.logD(tag, "Scan all duration ms: = $combinedScanResult")

        // reset scan progress of subScanners so we don't get scan progress on child scanners but only scan all scanner
        appsScanner.resetScanState()
        fileScanner.resetScanState()

        combinedScanResult
    }

    /**
     * Apps are queried before files.
     */
    override suspend fun onScanCancelledResult(): ScanResult {
        val cancelledScanAppsResult = appsScanner.onScanCancelledResult()
        val cancelledScanFilesResult = fileScanner.onScanCancelledResult()
        // Apps are the left operand and files the right.
        val combinedCancelledScanResult = cancelledScanAppsResult + cancelledScanFilesResult

        AvLogger.logD(tag, "Cancelled scan all duration ms: = $combinedCancelledScanResult")

        return combinedCancelledScanResult
    }
}

/**
 * Reports the combined progress of a full scan to its caller.
 */
internal suspend fun onScanAllProgress(
    scanner: ScanAllOngoingScanner,
    onProgress: suspend (ScanProgress) -> Unit,
    scanProgress: ScanProgress,
) {
    AvLogger.logD(scanner.tag, "scanAll progress = $scanProgress")
    // Each combined update is logged under the scanner's tag before it is forwarded.
    onProgress(scanProgress)
}
