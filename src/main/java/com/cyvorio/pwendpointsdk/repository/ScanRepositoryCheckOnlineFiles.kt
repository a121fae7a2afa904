package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult
import com.cyvorio.pwendpointsdk.util.HashedFile

/**
 * Checks the hashes waiting for the online scan in chunks of 100 through
 * [com.cyvorio.pwendpointsdk.scanner.OnlineScanner.checkFilesOnline], which records the threats
 * found and marks the answered hashes as scanned online. In MAX mode a failed chunk fails the
 * check; otherwise its files are reported as failed and keep their offline result.
 */
internal suspend fun ScanRepository.checkOnlineFiles(
    filesToCheck: List<HashedFile>,
    onProgress: suspend (scanned: Int, total: Int) -> Unit,
    mode: ScanMode
): OnlineScanResult {
    AvLogger.logD(ScanRepository.TAG, "Scan online files count: ${filesToCheck.size}")
    // An empty input still reports completed progress as 1 of 1, so a listener never divides by a
    // zero total.
    if (filesToCheck.isEmpty()) {
        onProgress(1, 1)
        return skipOnlineCheck()
    }
    val result = onlineScanner.checkFilesOnline(filesToCheck, mode)
    onProgress(1, 1)
    return result
}
