package com.cyvorio.pwendpointsdk.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cyvorio.pwendpointsdk.db.model.VirusEntity

/**
 * Signature rows of `virusTable`, changed by the incremental updates.
 */
@Dao
interface VirusDbDao {

    /**
     * The id is stored as text, so the number is compared in its decimal text form.
     */
    @Query("DELETE FROM virusTable WHERE id = CAST(:id AS TEXT)")
    suspend fun deleteBySingleSignatureId(id: Int): Int

    /**
     * A signature sent again under a known id replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<VirusEntity>)
}
