package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.db.model.ConfirmedThreat
import com.cyvorio.pwendpointsdk.db.model.ScanResultEntity
import com.cyvorio.pwendpointsdk.db.model.groupByPathToDetectedThreats
import kotlin.time.Duration.Companion.milliseconds

/**
 * The summary row of a scan result; the threats themselves are stored as links to their
 * unique_threat rows, and only their number is kept here.
 */
internal fun ScanResult.Success.toScanSummary(): ScanResultEntity = ScanResultEntity(
    id = id,
    scanningTimeMillis = scanningTime.inWholeMilliseconds,
    totalScanSize = totalScanSize,
    scanCount = scanCount,
    isCancelled = isCancelled,
    scanFinishedAt = scanFinishedAt,
    threatsCount = detectedThreats.size,
    isScannedOnline = isScannedOnline,
)

/**
 * Rebuilds the result from its summary and the threat rows linked to it, grouped by path as the
 * scan reported them. Times come back in whole milliseconds.
 */
internal fun ScanResultEntity.toScanResult(filePaths: List<ConfirmedThreat>): ScanResult.Success = ScanResult.Success(
    detectedThreats = filePaths.groupByPathToDetectedThreats(),
    totalScanSize = totalScanSize,
    scanCount = scanCount,
    isCancelled = isCancelled,
    scanningTime = scanningTimeMillis.milliseconds,
    isScannedOnline = isScannedOnline,
    id = id,
    scanFinishedAt = scanFinishedAt,
)
