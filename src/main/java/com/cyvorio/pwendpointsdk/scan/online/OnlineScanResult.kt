package com.cyvorio.pwendpointsdk.scan.online

import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import com.cyvorio.pwendpointsdk.util.HashedFile

/**
 * Outcome of one online scan, with the type, the threats detected, the hashed files scanned, and
 * the failed files as strings.
 */
internal data class OnlineScanResult(
    val onlineScanResultType: OnlineScanResultType,
    val detections: List<UniqueThreat>,
    val scannedFiles: List<HashedFile>,
    val failedFiles: List<String>
) {
    /**
     * Callers can tell an offline skip apart from a failed scan.
     */
    enum class OnlineScanResultType {
        SUCCESS, FAILED, SKIPPED_OFFLINE
    }

    companion object {
        // Result of the given type with no detections, scanned or failed files
        fun buildEmpty(type: OnlineScanResultType) = OnlineScanResult(type, listOf(), listOf(), listOf())
    }
}
