/*
 * Gives scan code suspend access to two local tables: a cache of files and apps marked clean, and
 * a table of found threats. The work of each public method runs on the IO dispatcher from
 * appDispatchers, through withContext or flowOn. Threat rows are read as UniqueThreat records and
 * grouped by path into DetectedThreat values before they are returned. Listing ignored threats or
 * all detected threats first prunes rows whose app is gone or whose file is gone and not
 * quarantined. Each pruned row loses both its threat row and the cached hash for its path.
 */
package com.cyvorio.pwendpointsdk.scan.local

import android.database.sqlite.SQLiteConstraintException
import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.db.AppLocalDatabase
import com.cyvorio.pwendpointsdk.db.dao.LocalCacheDao
import com.cyvorio.pwendpointsdk.db.dao.QuarantineDao
import com.cyvorio.pwendpointsdk.db.dao.UniqueThreatDao
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import com.cyvorio.pwendpointsdk.db.model.groupByPathToDetectedThreats
import com.cyvorio.pwendpointsdk.db.model.toHashedFile
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.network.pojo.scan.FileType
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import com.cyvorio.pwendpointsdk.util.HashedFile
import com.cyvorio.pwendpointsdk.util.ThreatValidator
import java.io.File
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

internal class LocalThreatSource(
    internal val localCacheDao: LocalCacheDao,
    internal val uniqueThreatDao: UniqueThreatDao,
    private val quarantineDao: QuarantineDao,
    private val threatValidator: ThreatValidator,
    private val appDispatchers: AppDispatchers
) {

    companion object {
        /**
         * Tag passed to AvLogger by the debug logs in this class.
         */
        internal val TAG = LocalThreatSource::class.java.simpleName
    }

    // Local Cache DAO operations
    suspend fun isAppClean(entryName: String): Boolean = withContext(appDispatchers.io()) {
        localCacheDao.isClean(entryName)
    }

    suspend fun isFileClean(entryName: String, path: String): Boolean =
        withContext(appDispatchers.io()) {
            localCacheDao.isClean(entryName, path)
        }

    /**
     * True when the cache holds at least one hash entry for the path, so a count of 0 gives false.
     */
    suspend fun isMarkedAsCleanInLocaldb(path: String): Boolean {
        return withContext(appDispatchers.io()) {
            val hashEntriesCount = localCacheDao.getHashEntriesCount(path)
            hashEntriesCount > 0
        }
    }

    suspend fun isAlreadyResolvedOnline(hash: String, path: String): Boolean =
        withContext(appDispatchers.io()) {
            localCacheDao.isAlreadyResolvedOnline(hash, path)
        }

    /**
     * By default a clean mark records that no online scan has run yet and that one is still
     * required; callers pass other values once the online result is known.
     */
    suspend fun markAsCleanInLocalDb(
        md5: String,
        fileType: FileType,
        entryName: String,
        filePath: String,
        isApp: Boolean,
        scannedOnline: Boolean = false,
        isOnlineScanRequired: Boolean = true
    ) {
        withContext(appDispatchers.io()) {
            markAsCleanInLocalDbBlock(
                md5,
                fileType,
                entryName,
                filePath,
                isApp,
                scannedOnline,
                isOnlineScanRequired
            )
        }
    }


    suspend fun getAppForOnlineScan(entryName: String): List<HashedFile> =
        withContext(appDispatchers.io()) {
            localCacheDao.getFileByEntryName(entryName).map { it.toHashedFile() }
        }

    suspend fun getAppsForOnlineScan(entries: List<String>): List<HashedFile> =
        withContext(appDispatchers.io()) {
            localCacheDao.getAllForOnlineScan(entries).map { it.toHashedFile() }
        }


    suspend fun getFileForOnlineScan(name: String, path: String): List<HashedFile> =
        withContext(appDispatchers.io()) {
            localCacheDao.getFileForOnlineScan(name, path).map { it.toHashedFile() }
        }

    /**
     * Sends file names and absolute paths to the DAO as two separate lists, so the query gets
     * parallel lists rather than pairs.
     */
    suspend fun getFilesForOnlineScan(entries: List<File>): List<HashedFile> =
        withContext(appDispatchers.io()) {
            // Both lists are mapped from the same entries in the same order, so index i of the
            // names matches index i of the paths; an empty input gives two empty lists.
            val fileName = entries.map { it.name }
            val filePath = entries.map { it.absolutePath }
            localCacheDao.getAllForOnlineScan(fileName, filePath).map { it.toHashedFile() }
    }

    suspend fun markAsScannedOnline(hashes: List<HashedFile>): Unit = withContext(appDispatchers.io()) {
        localCacheDao.updateAllScannedOnline(hashes)
    }

    // Unique Threat DAO operations
    suspend fun hasCachedThreats(entryName: String, path: String): Boolean =
        withContext(appDispatchers.io()) {
            uniqueThreatDao.exists(entryName, path)
        }

    /**
     * True when at least one ignored threat row matches both the entry name and the path.
     */
    suspend fun checkDataIgnoreOrNot(entryName: String, filePath: String): Boolean =
        withContext(appDispatchers.io()) {
            val ignoreCount = uniqueThreatDao.getIgnoredCount(entryName, filePath)
            ignoreCount > 0
        }

    /**
     * Removes all threat rows for the path and then its cached hash, leaving the path with neither
     * a threat record nor a clean mark.
     */
    suspend fun clearEntryCache(path: String) = withContext(appDispatchers.io()) {
        uniqueThreatDao.deleteThreatByPath(path)
        localCacheDao.deleteHash(path)
    }

    /**
     * A threat already stored for the same virus name and path is kept as it is, so a scan that
     * finds it again does not fail; the id is then -1, as for an ignored insert.
     */
    suspend fun saveThreat(uniqueThreat: UniqueThreat) : Long {
        return withContext(appDispatchers.io()) {
            try {
                uniqueThreatDao.insert(uniqueThreat)
            } catch (e: SQLiteConstraintException) {
                -1L
            }
        }
    }

    /**
     * Each threat goes through saveThreat one at a time, so a duplicate only puts -1 at its own
     * index while the rest are still stored; the result has the same length and order as the
     * input.
     */
    suspend fun saveThreats(uniqueThreat: List<UniqueThreat>) : List<Long> {
        return withContext(appDispatchers.io()) {
            uniqueThreat.map { saveThreat(it) }
        }
    }

    /**
     * Returns one DetectedThreat per path among the confirmed rows for this entry name.
     */
    suspend fun getNotIgnoredThreats(entryName: String): List<DetectedThreat> =
        withContext(appDispatchers.io()) {
            uniqueThreatDao.getConfirmedThreatsByName(entryName)
                .groupByPathToDetectedThreats()
                .toList()
        }

    suspend fun getNotIgnoredThreats(entryName: String, filePath: String): List<DetectedThreat> =
        withContext(appDispatchers.io()) {
            uniqueThreatDao.getConfirmedThreatsByName(entryName, filePath)
                .groupByPathToDetectedThreats()
                .toList()
        }

    suspend fun getCachedThreats(filePath: String): List<UniqueThreat> =
        withContext(appDispatchers.io()) {
            uniqueThreatDao.getThreatsByPath(filePath)
        }

    suspend fun addItemToIgnoreList(detectedThreat: DetectedThreat) {
        withContext(appDispatchers.io()) {
            addItemToIgnoreListBlock(detectedThreat)
        }
    }

    /**
     * Prunes stale rows first, so the ignored list never shows an uninstalled app or a deleted,
     * unquarantined file.
     */
    suspend fun getIgnoredThreats(): List<DetectedThreat> = withContext(appDispatchers.io()) {
        removeAlreadyDeletedThreatsFromCache()
        val uniqueThreats = uniqueThreatDao.getIgnoredThreats()
        AvLogger.logD(TAG, "Unique ignored threats: $uniqueThreats");
        uniqueThreats.groupByPathToDetectedThreats().toList()
    }


    /**
     * Also prunes stale rows first, then keeps only threats that are neither ignored nor
     * quarantined.
     */
    suspend fun getAllDetectedThreats(): List<DetectedThreat> = withContext(appDispatchers.io()) {
        removeAlreadyDeletedThreatsFromCache()
        uniqueThreatDao.getNotIgnoredAndNotQuarantinedThreats()
            .groupByPathToDetectedThreats()
            .toList()
    }

    /**
     * Taking a threat off the ignore list deletes every threat row and the clean-mark hash for its
     * path, not only the ignored flag.
     */
    suspend fun removeItemFromIgnoreList(detectedThreat: DetectedThreat) {
        withContext(appDispatchers.io()) {
            clearEntryCache(detectedThreat.path)
        }
    }

    suspend fun deleteItem(detectedThreat: DetectedThreat): Boolean =
        withContext(appDispatchers.io()) {
            deleteItemBlock(detectedThreat)
        }

    /**
     * Returns a cold flow: nothing is queried until it is collected. The chunked queries then run
     * on the IO dispatcher while the collector stays in its own context. The default chunk size
     * comes from AppLocalDatabase.QUERY_PARAM_SIZE.
     */
    fun getConfirmedThreatsChunked(paths: Set<String>, chunkSize: Int = AppLocalDatabase.QUERY_PARAM_SIZE): Flow<DetectedThreat> {
        return flow {
            emitAll(getConfirmedThreatsChunkedBlock(paths, chunkSize))
        }.flowOn(appDispatchers.io())
    }


    /**
     * Grouping by path puts all rows for this path into one DetectedThreat; if no rows exist,
     * firstOrNull gives null.
     */
    suspend fun getThreatByPath(path: String): DetectedThreat? {
        return withContext(appDispatchers.io()) {
            uniqueThreatDao.getThreatsByPath(path)
                .groupByPathToDetectedThreats()
                .firstOrNull()
        }
    }

    suspend fun removeThreatOnStart() {
        withContext(appDispatchers.io()) {
            uniqueThreatDao.removeThreatOnStart()
        }
    }

    /**
     * Returns the row count reported by the DAO for the deleted paths.
     */
    suspend fun deleteThreats(paths: List<String>): Int =
        withContext(appDispatchers.io()) {
            uniqueThreatDao.deleteThreatsWithPaths(paths)
        }

    suspend fun deleteThreats(): Int {
        return withContext(appDispatchers.io()) {
            uniqueThreatDao.deleteAll()
        }
    }

    /**
     * Loads every threat row and checks each one. For every stale row it deletes the threat by id
     * and then the cached hash by path.
     */
    suspend fun removeAlreadyDeletedThreatsFromCache() {
        withContext(appDispatchers.io()) {
            val allThreats = uniqueThreatDao.getAllThreats()

            // Filter uninstalled apps and deleted files
            val threatsToDelete = allThreats.filter {
                // Application rows are checked for being installed, and other rows for their file
                // existing, so each row takes exactly one of the two checks.
                isNonExistingAppThreat(it) || isNonExistingFileThreat(it)
            }

            // Remove threats from DB and clear cache
            threatsToDelete.forEach {
                AvLogger.logD(TAG, "Removing threat that no longer exist: ${it.entryName}")
                uniqueThreatDao.deleteThreat(it.id)
                localCacheDao.deleteHash(it.path)
            }
        }
    }

    /**
     * False for any non-application row; for an app, true only when the validator reports it is
     * not installed.
     */
    private fun isNonExistingAppThreat(threat: UniqueThreat): Boolean =
        threat.isApplication && !threatValidator.isAppInstalled(threat.entryName)

    /**
     * An application row, or a file row whose file still exists, gives false. For example, a file
     * row whose file is missing but has one quarantine record gives false and is kept.
     */
    private suspend fun isNonExistingFileThreat(threat: UniqueThreat): Boolean {
        return if (!threat.isApplication && !threatValidator.doesFileExist(File(threat.path))) {
            quarantineDao.getQuarantinedByPath(threat.path).isEmpty() // treat as non-existing only if it's not quarantined
        } else false
    }
}
