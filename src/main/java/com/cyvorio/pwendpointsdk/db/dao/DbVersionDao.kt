package com.cyvorio.pwendpointsdk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.cyvorio.pwendpointsdk.db.model.VirusDbVersion

/**
 * The single row of `virusdatabase_version` that names the version of the signatures database.
 */
@Dao
interface DbVersionDao {

    /**
     * setVersion keeps one row. LIMIT 1 only decides which row wins if a bare insert added a
     * second.
     */
    @Query("SELECT * FROM virusdatabase_version LIMIT 1")
    suspend fun getVersion(): VirusDbVersion?

    @Insert
    suspend fun insert(version: VirusDbVersion)

    @Query("DELETE FROM virusdatabase_version")
    suspend fun deleteAll()

    /**
     * The id is the version itself, so the old row is removed in the same transaction and the
     * table keeps a single row.
     */
    @Transaction
    suspend fun setVersion(version: VirusDbVersion) {
        // Delete has to come first, because the insert reuses the version as its id.
        deleteAll()
        insert(version)
    }
}
