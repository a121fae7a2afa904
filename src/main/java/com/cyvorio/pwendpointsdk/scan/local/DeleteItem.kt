package com.cyvorio.pwendpointsdk.scan.local

import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.logger.AvLogger
import java.io.File

/**
 * Returns false if any step throws, or if the file is still there after the delete, when the
 * records are kept; steps already completed are not rolled back.
 */
internal suspend fun LocalThreatSource.deleteItemBlock(detectedThreat: DetectedThreat): Boolean {
    try {
        val file = File(detectedThreat.path)
        if (!file.delete() && file.exists()) return false
        // Threat rows and the cached hash are both removed by the same path.
        uniqueThreatDao.deleteThreatByPath(detectedThreat.path)
        localCacheDao.deleteHash(detectedThreat.path)
        return true
    } catch (e: Exception) {
        AvLogger.logE(LocalThreatSource.TAG, "Error while deleting threat. ${e.message}")
    }
    return false
}
