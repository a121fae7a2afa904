/*
 * Exposes threat-cache queries and updates as suspend functions, and forwards every call to the
 * LocalThreatSource passed to the constructor. It keeps no state of its own. Only
 * getOnlineConfirmedThreats changes its argument before passing it on; every other method passes
 * its arguments through unchanged and returns the source's result as is.
 */
package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import com.cyvorio.pwendpointsdk.network.pojo.scan.FileType
import com.cyvorio.pwendpointsdk.scan.local.LocalThreatSource
import kotlinx.coroutines.flow.Flow

internal class ThreatRepository(private val localThreatSource: LocalThreatSource) {

    suspend fun isAppClean(entryName: String): Boolean =
        localThreatSource.isAppClean(entryName)

    suspend fun isFileClean(entryName: String, path: String): Boolean =
        localThreatSource.isFileClean(entryName, path)

    /**
     * The public name differs from the source method, checkDataIgnoreOrNot; both arguments keep
     * their order.
     */
    suspend fun isOnIgnoreList(entryName: String, originalPath: String): Boolean =
        localThreatSource.checkDataIgnoreOrNot(entryName, originalPath)

    suspend fun hasCachedThreats(entryName: String, path: String): Boolean =
        localThreatSource.hasCachedThreats(entryName, path)

    suspend fun saveThreat(threat: UniqueThreat): Long =
        localThreatSource.saveThreat(threat)

    suspend fun saveThreats(threats: List<UniqueThreat>): List<Long> =
        localThreatSource.saveThreats(threats)

    /**
     * Looks up by entryName alone, while the overload below also narrows by path.
     */
    suspend fun getNotIgnoredCachedThreats(entryName: String): List<DetectedThreat> =
        localThreatSource.getNotIgnoredThreats(entryName)

    suspend fun getNotIgnoredCachedThreats(entryName: String, path: String): List<DetectedThreat> =
        localThreatSource.getNotIgnoredThreats(entryName, path)

    suspend fun getIgnoredThreats(): List<DetectedThreat> =
        localThreatSource.getIgnoredThreats()

    suspend fun getAllDetectedThreats(): List<DetectedThreat> =
        localThreatSource.getAllDetectedThreats()

    suspend fun isMarkedAsClean(path: String): Boolean =
        localThreatSource.isMarkedAsCleanInLocaldb(path)

    suspend fun clearEntryCache(path: String): Int =
        localThreatSource.clearEntryCache(path)

    /**
     * Arguments are passed by position, and entryName and originalPath are both String, so
     * changing the parameter order here or in the source would swap them with no compile error. By
     * default a call records the entry as not scanned online and still needing an online scan.
     */
    suspend fun markAsClean(
        md5Hash: String,
        fileType: FileType,
        entryName: String,
        originalPath: String,
        isApp: Boolean,
        scannedOnline: Boolean = false,
        isOnlineScanRequired: Boolean = true,
    ) = localThreatSource.markAsCleanInLocalDb(
        md5Hash,
        fileType,
        entryName,
        originalPath,
        isApp,
        scannedOnline,
        isOnlineScanRequired,
    )

    suspend fun addToIgnoreList(detectedThreat: DetectedThreat) =
        localThreatSource.addItemToIgnoreList(detectedThreat)

    suspend fun removeItemFromIgnoreList(detectedThreat: DetectedThreat) =
        localThreatSource.removeItemFromIgnoreList(detectedThreat)

    suspend fun deleteItem(detectedThreat: DetectedThreat): Boolean =
        localThreatSource.deleteItem(detectedThreat)

    /**
     * Only the paths reach the source, so threats sharing a path collapse into one entry: two
     * threats both at one path produce a single-element set. The Flow is built by the source,
     * which may return matches in chunks rather than all at once.
     */
    suspend fun getOnlineConfirmedThreats(threats: Set<DetectedThreat>): Flow<DetectedThreat> =
        localThreatSource.getConfirmedThreatsChunked(threats.asSequence().map { it.path }.toSet())

    suspend fun getThreatByPath(path: String): DetectedThreat? =
        localThreatSource.getThreatByPath(path)

    suspend fun removeAlreadyDeletedThreatsFromCache() =
        localThreatSource.removeAlreadyDeletedThreatsFromCache()

    suspend fun removeThreatOnStart() =
        localThreatSource.removeThreatOnStart()

    suspend fun deleteThreats(): Int =
        localThreatSource.deleteThreats()
}
