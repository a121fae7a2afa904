package com.cyvorio.pwendpointsdk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cyvorio.pwendpointsdk.db.model.ConfirmedThreat
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat

/**
 * Threat rows of the `unique_threat` table. A threat counts as confirmed when its path has a
 * HashTable row and no row of that path still waits for a required online scan; isScannedOnline
 * is true when every required online scan of the path is done.
 */
@Dao
interface UniqueThreatDao {

    /**
     * A threat already stored for the same virus name and path fails the insert with a
     * constraint error; LocalThreatSource.saveThreat keeps the stored row then.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(uniqueThreat: UniqueThreat): Long

    /**
     * A duplicate anywhere in the list throws, and the list's transaction is rolled back, so none
     * of it is stored.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(threats: List<UniqueThreat>): List<Long>

    @Query("SELECT * FROM unique_threat")
    suspend fun getAllThreats(): List<UniqueThreat>

    /**
     * Ignored threats are listed whatever their HashTable state, but isScannedOnline is still
     * worked out.
     */
    @Query("""SELECT unique_threat.*,
            $IS_SCANNED_ONLINE AS isScannedOnline
        FROM unique_threat
        WHERE unique_threat.ignoreThreat = 1""")
    suspend fun getIgnoredThreats(): List<ConfirmedThreat>

    @Query("""SELECT unique_threat.*,
            $IS_SCANNED_ONLINE AS isScannedOnline
        FROM unique_threat
        WHERE unique_threat.entryName = :entryName AND unique_threat.ignoreThreat = 0
        AND $CONFIRMED""")
    /**
     * Only threats that are not ignored and are confirmed for their path are returned.
     */
    suspend fun getConfirmedThreatsByName(entryName: String): List<ConfirmedThreat>

    @Query("""SELECT unique_threat.*,
            $IS_SCANNED_ONLINE AS isScannedOnline
        FROM unique_threat
        WHERE unique_threat.entryName = :entryName AND unique_threat.path = :filePath AND unique_threat.ignoreThreat = 0
        AND $CONFIRMED""")
    suspend fun getConfirmedThreatsByName(entryName: String, filePath: String): List<ConfirmedThreat>

    /**
     * True when a threat with this entryName and path exists and no joined row has scannedOnline =
     * 0. A threat with no HashTable row joins NULL, which does not count as 0. Unlike CONFIRMED,
     * this check looks at neither ignoreThreat nor isOnlineScanRequired.
     */
    @Query("""SELECT EXISTS(SELECT 1 FROM unique_threat LEFT JOIN hashtable ON unique_threat.path = hashtable.path WHERE unique_threat.entryName= :entryName AND unique_threat.path= :filePath)
            AND NOT EXISTS(SELECT 1 FROM unique_threat LEFT JOIN hashtable ON unique_threat.path = hashtable.path WHERE unique_threat.entryName= :entryName AND unique_threat.path= :filePath AND scannedOnline = 0)""")
    suspend fun exists(entryName: String, filePath: String): Boolean

    @Query("SELECT count(*) FROM unique_threat WHERE ignoreThreat=1 AND entryName= :entryName AND path= :filePath")
    suspend fun getIgnoredCount(entryName: String, filePath: String): Long

    @Query("SELECT * FROM unique_threat WHERE path=:path")
    suspend fun getThreatsByPath(path: String): List<UniqueThreat>

    @Query("""SELECT unique_threat.*,
            $IS_SCANNED_ONLINE AS isScannedOnline
        FROM unique_threat
        WHERE unique_threat.ignoreThreat = 0
        AND unique_threat.path=:path
        AND $CONFIRMED""")
    /**
     * Returns an empty list when the path has no HashTable row.
     */
    suspend fun getConfirmedThreatsByPath(path: String): List<ConfirmedThreat>

    @Query("""SELECT unique_threat.*,
            $IS_SCANNED_ONLINE AS isScannedOnline
        FROM unique_threat
        WHERE unique_threat.ignoreThreat = 0
        AND unique_threat.path IN (:paths)
        AND $CONFIRMED""")
    /**
     * An empty paths list matches nothing.
     */
    suspend fun getConfirmedThreats(paths: List<String>): List<ConfirmedThreat>

    @Query("""SELECT unique_threat.*,
            $IS_SCANNED_ONLINE AS isScannedOnline
        FROM unique_threat
        WHERE unique_threat.ignoreThreat = 0 AND unique_threat.path NOT IN (SELECT DISTINCT filePath FROM quarantine)
        ORDER BY unique_threat.date DESC""")
    /**
     * A path with any quarantine record is left out, whatever the virus name. CONFIRMED is not
     * applied, and the newest threats come first.
     */
    suspend fun getNotIgnoredAndNotQuarantinedThreats(): List<ConfirmedThreat>

    /**
     * Ignored threats are kept, and every other threat row is removed.
     */
    @Query("DELETE FROM unique_threat WHERE ignoreThreat=0")
    suspend fun removeThreatOnStart()

    /**
     * Rows are matched by virusName, not entryName. Nothing changes when no row matches.
     */
    @Query("UPDATE unique_threat SET ignoreThreat = 1 WHERE virusName =:virusName AND path= :path")
    suspend fun addToIgnoredThreats(virusName: String, path: String)

    /**
     * Returns the number of rows removed, 0 for an unknown id.
     */
    @Query("DELETE FROM unique_threat WHERE id=:id")
    suspend fun deleteThreat(id: Int): Int

    @Query("DELETE FROM unique_threat WHERE path=:path")
    suspend fun deleteThreatByPath(path: String): Int

    /**
     * An empty list removes nothing.
     */
    @Query("DELETE FROM unique_threat WHERE path IN (:paths)")
    suspend fun deleteThreatsWithPaths(paths: List<String>): Int

    @Query("DELETE FROM unique_threat")
    suspend fun deleteAll(): Int

    companion object {
        /** True when the path has required online scans and all of them are done. */
        private const val IS_SCANNED_ONLINE =
            "(EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1) AND NOT (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1 AND h.scannedOnline = 0)))"

        /** The path has a HashTable row and none of its rows still waits for an online scan. */
        private const val CONFIRMED =
            "EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path)\n        AND NOT (EXISTS(SELECT 1 FROM HashTable h WHERE h.path = unique_threat.path AND h.isOnlineScanRequired = 1 AND h.scannedOnline = 0))"
    }
}
