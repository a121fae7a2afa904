/*
 * Runs an online scan through performOnlineScan and returns its OnlineScanResult, only logging the
 * detection count of each successful chunk.
 */
package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult

/**
 * Unlike the consumer in scanEntriesAction, this callback never adds detections to
 * detectedThreats, so the caller sees only the returned result.
 */
internal suspend fun <T> EntriesScanner<T>.scanOnline(mode: ScanMode, onlineScanner: OnlineScanner): OnlineScanResult =
    performOnlineScan(mode, onlineScanner) { chunkScanResult ->
        // Log the number of detections of each successful chunk
        if (chunkScanResult.onlineScanResultType == OnlineScanResult.OnlineScanResultType.SUCCESS) {
            AvLogger.logD(tag, "Detections found: ${chunkScanResult.detections.size}")
        }
    }
