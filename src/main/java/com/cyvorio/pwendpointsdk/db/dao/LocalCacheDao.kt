package com.cyvorio.pwendpointsdk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.cyvorio.pwendpointsdk.db.model.HashTable
import com.cyvorio.pwendpointsdk.util.HashedFile

/**
 * Hashes of scanned files and apps in the `hashtable` table. A row with scannedOnline = 1 is
 * resolved; a row with isOnlineScanRequired = 1 and scannedOnline = 0 still waits for the online
 * scan.
 */
@Dao
abstract class LocalCacheDao {

    /**
     * One row per (hash, path): scanning the same file again replaces its row with the flags of
     * the newest scan, e.g. a hash the signatures now know is no longer left waiting online.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(hashTable: HashTable)

    /**
     * True when the entry has hash rows, all of them resolved, and no threat row.
     */
    @Query("""SELECT EXISTS(SELECT 1 FROM hashtable WHERE entryName = :entryName)
            AND NOT EXISTS(SELECT 1 FROM hashtable WHERE entryName = :entryName AND scannedOnline = 0)
            AND NOT EXISTS(SELECT 1 FROM unique_threat WHERE entryName = :entryName)""")
    /**
     * An entry with no hash rows gives false, so something never scanned is not reported clean.
     * For example, two rows with one still at scannedOnline = 0 also give false.
     */
    abstract suspend fun isClean(entryName: String): Boolean

    @Query("""SELECT EXISTS(SELECT 1 FROM hashtable WHERE entryName = :entryName AND path = :path)
            AND NOT EXISTS(SELECT 1 FROM hashtable WHERE entryName = :entryName AND path = :path AND scannedOnline = 0)
            AND NOT EXISTS(SELECT 1 FROM unique_threat WHERE entryName = :entryName AND path = :path)""")
    /**
     * The same three tests as the entry-wide check, limited to a single path.
     */
    abstract suspend fun isClean(entryName: String, path: String): Boolean

    @Query("SELECT count(*) FROM hashtable WHERE path = :path")
    abstract suspend fun getHashEntriesCount(path: String): Int

    /**
     * Rows that are only waiting online (scannedOnline = 0) give false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM hashtable WHERE hash = :hash AND path = :path AND scannedOnline = 1)")
    abstract suspend fun isAlreadyResolvedOnline(hash: String, path: String): Boolean

    @Query("SELECT * FROM hashtable WHERE entryName = :entryName AND isOnlineScanRequired = 1 AND scannedOnline = 0")
    abstract suspend fun getFileByEntryName(entryName: String): List<HashTable>

    /**
     * An empty list gives no rows.
     */
    @Query("SELECT * FROM hashtable WHERE entryName IN (:entryNames) AND isOnlineScanRequired = 1 AND scannedOnline = 0")
    abstract suspend fun getAllForOnlineScan(entryNames: List<String>): List<HashTable>

    @Query("SELECT * FROM hashtable WHERE entryName = :name AND path = :path AND isOnlineScanRequired = 1 AND scannedOnline = 0")
    abstract suspend fun getFileForOnlineScan(name: String, path: String): List<HashTable>

    /**
     * The two IN lists are matched separately, not as pairs. With names [a, b] and paths [p, q], a
     * row (a, q) also matches.
     */
    @Query("SELECT * FROM hashtable WHERE entryName IN (:names) AND path IN (:paths) AND isOnlineScanRequired = 1 AND scannedOnline = 0")
    abstract suspend fun getAllForOnlineScan(names: List<String>, paths: List<String>): List<HashTable>

    /**
     * This only changes rows that already exist. If nothing matches, nothing happens and no row is
     * created.
     */
    @Query("UPDATE hashtable SET scannedOnline = 1 WHERE hash = :hash AND path = :path")
    abstract suspend fun updateScannedOnline(hash: String, path: String)

    /**
     * Marks the hash of every file as resolved online, all in one transaction. An abstract class
     * rather than an interface, so this member can take the SDK's internal HashedFile.
     */
    @Transaction
    internal open suspend fun updateAllScannedOnline(hashes: List<HashedFile>) {
        // md5 is used as the hash column. Every update runs in the caller's transaction, so one
        // failure undoes them all.
        hashes.forEach { updateScannedOnline(it.md5, it.filePath) }
    }

    /**
     * Returns the number of rows deleted; 0 when the path has none.
     */
    @Query("DELETE FROM hashtable WHERE path = :path")
    abstract suspend fun deleteHash(path: String): Int

    @Query("DELETE FROM hashtable")
    abstract suspend fun deleteAll()
}
