package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.db.model.HashTable
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.network.pojo.scan.MalwareStatus
import com.cyvorio.pwendpointsdk.network.pojo.scan.ScanRequest
import com.cyvorio.pwendpointsdk.network.pojo.scan.ScanResponse
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult
import com.cyvorio.pwendpointsdk.util.getAppName
import java.util.Collections
import java.util.Date

internal suspend fun ScanRepository.checkOnlineFiles(
    filesToCheck: List<HashTable>,
    onProgress: suspend (scanned: Int, total: Int) -> Unit,
    mode: ScanMode
): OnlineScanResult {
    AvLogger.logD(TAG, "Scan online files count: ${filesToCheck.size}")
    // An empty input still reports completed progress as 1 of 1, so a listener never divides by a
    // zero total.
    if (filesToCheck.isEmpty()) {
        onProgress(1, 1)
        return skipOnlineCheck()
    }
    // Synchronized lists because chunk callbacks may add results concurrently; both are read after
    // sendInChunks returns.
    val infectedFiles = Collections.synchronizedList<UniqueThreat>(mutableListOf())
    val failedScanFiles = Collections.synchronizedList<HashTable>(mutableListOf())

    sendInChunks(
        list = filesToCheck,
        chunkSize = 100,
        sendChunk = { chunk ->
            onlineScanSource.scanFiles(chunk.map {
                ScanRequest(
                    md5 = it.hash,
                    filetype = it.filetype
                )
            })
        },
        processResultInChunks = { chunk, response: List<ScanResponse> ->
            val infected = response.filter { it.malwareStatus == MalwareStatus.MALWARE }
                .flatMap { malware ->
                    val chunkFiles = chunk.filter { it.hash.equals(malware.md5, ignoreCase = true) }
                    // Matching is by MD5 ignoring case, so one malware response can map to several
                    // chunk files with the same hash.
                    chunkFiles.map {
                        UniqueThreat(
                            name = malware.threatName,
                            filePath = it.entryName,
                            saveDate = Date(),
                            folderPath = it.path,
                            clean = false,
                            isAppKey = it.isApp,
                            appName = if (it.isApp) getAppName(applicationContext, it.entryName) else null
                        )
                    }
                }
            infectedFiles.addAll(infected)
        },
        onError = { chunk, error ->
            // In MAX mode a failed chunk aborts the scan; otherwise its files are kept as failed.
            when (mode) {
                // The rethrown error propagates out of checkOnlineFiles, so nothing after
                // sendInChunks runs.
                ScanMode.MAX -> throw error
                else -> {
                    AvLogger.logE(TAG, "Error occurred while scanning files online: ${error.message}", error)
                    failedScanFiles += chunk
                }
            }
        },
        onFailure = { error ->
            AvLogger.logE(TAG, "Error occurred while scanning files online: ${error.message}. Aborting", error)
            updateScannedFiles(filesToCheck, failedScanFiles)
        },
        onProgress = onProgress
    )
    // Offline detections are dropped only for files the online service actually answered; files in
    // failed chunks keep their offline result.
    localThreatSource.dropOfflineDetections(filesToCheck, failedScanFiles)
    updateScannedFiles(filesToCheck, failedScanFiles)
    // Every input path is reported as uploaded, and failed-chunk paths are also listed as solo
    // files.
    return OnlineScanResult(
        infectedFiles = infectedFiles,
        uploadFiles = filesToCheck.map { it.path },
        soloFiles = failedScanFiles.map { it.path }
    )
}
