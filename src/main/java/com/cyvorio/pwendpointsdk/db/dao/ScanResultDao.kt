package com.cyvorio.pwendpointsdk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cyvorio.pwendpointsdk.db.model.ConfirmedThreat
import com.cyvorio.pwendpointsdk.db.model.ScanResultEntity
import com.cyvorio.pwendpointsdk.db.model.ScanResultThreatCrossRef
import java.time.Instant

/**
 * Scan summaries in `scan_result` and their links to threat rows in `scan_result_threat`.
 * Deleting a summary or a threat removes its links (ON DELETE CASCADE).
 */
@Dao
interface ScanResultDao {

    /**
     * Saving a result again under the same id replaces the stored summary.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: ScanResultEntity)

    /**
     * A link that conflicts with a stored one replaces it, so the newer isScannedOnline wins.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertThreats(crossRefs: List<ScanResultThreatCrossRef>)

    /**
     * Returns null when no summary has this id.
     */
    @Query("SELECT * FROM scan_result WHERE id = :id")
    suspend fun getById(id: String): ScanResultEntity?

    /**
     * The threat rows linked to one scan, each with the online flag stored on its link.
     */
    @Query("""SELECT unique_threat.*, scan_result_threat.isScannedOnline AS isScannedOnline
        FROM scan_result_threat
        INNER JOIN unique_threat ON unique_threat.id = scan_result_threat.threatId
        WHERE scan_result_threat.scanResultId = :scanId""")
    /**
     * The INNER JOIN drops links whose threat row is missing, so a scan with no matching threats
     * gives an empty list.
     */
    suspend fun getIdFilePathJoinOfAScanId(scanId: String): List<ConfirmedThreat>

    @Query("DELETE FROM scan_result")
    suspend fun deleteAll()

    /**
     * The comparison is strict, so a result that finished exactly at cutoff is kept. Returns the
     * number of summaries removed.
     */
    @Query("DELETE FROM scan_result WHERE scanFinishedAt < :cutoff")
    suspend fun deleteResultsOlderThan(cutoff: Instant): Int
}
