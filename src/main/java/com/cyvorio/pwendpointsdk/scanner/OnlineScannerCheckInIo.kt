package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.repository.sendInChunks
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult
import com.cyvorio.pwendpointsdk.util.HashedFile
import java.util.Collections

/**
 * Sends the files in chunks of SCAN_FILE_LIST_SIZE, turns malware answers into cached threats and
 * marks the answered hashes as scanned online. In MAX mode a failed chunk fails the check; in the
 * other modes its files are reported as failed and keep their offline result.
 */
internal suspend fun checkOnlineInIo(
    filesToCheck: List<HashedFile>,
    scanner: OnlineScanner,
    mode: ScanMode
): OnlineScanResult {
    AvLogger.logD(OnlineScanner.TAG, "Scan online files count: ${filesToCheck.size}")
    // Synchronized lists because chunk callbacks may add results concurrently; both are read after
    // sendInChunks returns.
    val infectedFiles = Collections.synchronizedList<UniqueThreat>(mutableListOf())
    val answeredFiles = Collections.synchronizedList<HashedFile>(mutableListOf())

    // The same hash of the same file may be queued twice; it is asked for once.
    filesToCheck.distinct().sendInChunks(
        chunkSize = OnlineScanner.SCAN_FILE_LIST_SIZE,
        doWork = { chunk -> scanChunk(scanner, chunk) },
        onSuccess = { chunk, response ->
            // Each chunk caches only its own threats.
            val chunkThreats = mutableListOf<UniqueThreat>()
            scanner.collectThreats(chunk, response, chunkThreats)
            infectedFiles.addAll(chunkThreats)
            answeredFiles.addAll(chunk)
        },
        onFailure = { chunk, error ->
            // In MAX mode a failed chunk aborts the scan; otherwise its files are kept as failed.
            when (mode) {
                ScanMode.MAX -> throw error
                else -> AvLogger.logE(OnlineScanner.TAG, "Error occurred while scanning files online: ${error.message}", error)
            }
        },
        onAbort = { error ->
            AvLogger.logE(OnlineScanner.TAG, "Error occurred while scanning files online: ${error.message}. Aborting", error)
            // sendInChunks swallows what reaches here, so MAX mode rethrows to fail the scan.
            if (mode == ScanMode.MAX) throw error
        },
        onProgress = { _, _ -> }
    )
    // Copied once, after every chunk has reported, so the files marked online, the answered set
    // and the result all hold the same files.
    val scannedFiles = answeredFiles.toList()
    // Only answered files are marked, so files of failed chunks can be checked online again later.
    scanner.localThreatSource.markAsScannedOnline(scannedFiles)
    // Files of chunks that got no answer keep their offline result.
    val answered = scannedFiles.toSet()
    // The answered set is compared against the original list, not the deduplicated one. Example:
    // with files [a, a, b], if b's chunk fails failedFiles is [b]; if a's chunk fails it is [a,
    // a].
    val failedFiles = filesToCheck.filterNot { it in answered }
    // A single unanswered file makes the whole result FAILED, while detections and scannedFiles
    // still carry what the answered chunks returned. An empty filesToCheck gives SUCCESS with no
    // detections.
    return OnlineScanResult(
        onlineScanResultType = if (failedFiles.isEmpty()) {
            OnlineScanResult.OnlineScanResultType.SUCCESS
        } else {
            OnlineScanResult.OnlineScanResultType.FAILED
        },
        detections = infectedFiles.toList(),
        scannedFiles = scannedFiles,
        failedFiles = failedFiles.map { it.filePath }
    )
}
