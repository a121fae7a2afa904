package com.cyvorio.pwendpointsdk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cyvorio.pwendpointsdk.db.model.Quarantine

/**
 * Quarantine records, one per virus name and file path, each pointing at the backup file that
 * holds the quarantined content.
 */
@Dao
interface QuarantineDao {

    /**
     * Quarantining the same threat again replaces its record, so it points at the newest backup.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(quarantine: Quarantine): Long

    /**
     * Each record of the list replaces a stored one just as the single insert does, and the ids
     * come back in the order of the input list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(quarantine: List<Quarantine>): List<Long>

    /**
     * Removes only the record for this virus name; records of other virus names on the same path
     * stay.
     */
    @Query("DELETE FROM quarantine WHERE filePath = :path AND virusName = :virusName")
    suspend fun deleteQuarantinedFile(path: String, virusName: String)

    /**
     * A path quarantined under several virus names still yields one backupFile, and which one is
     * not fixed.
     */
    @Query("SELECT backupFile FROM quarantine WHERE filePath = :originalPath LIMIT 1")
    suspend fun getBackupFilePath(originalPath: String): String

    @Query("SELECT * FROM quarantine")
    suspend fun getQuarantineData(): List<Quarantine>

    @Query("SELECT * FROM quarantine WHERE filePath = :path")
    suspend fun getQuarantinedByPath(path: String): List<Quarantine>

    /**
     * Returns how many records were removed, 0 on an empty table.
     */
    @Query("DELETE FROM quarantine")
    suspend fun deleteAll(): Int
}
