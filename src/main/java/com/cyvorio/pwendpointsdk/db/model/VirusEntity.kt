/*
 * Room table virusTable, keyed by a string id; every other column is nullable.
 */
package com.cyvorio.pwendpointsdk.db.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index orders signature before type, so it serves lookups by signature alone or by
 * both.
 */
@Entity(
    tableName = "virusTable", indices = [Index(
        value = ["signature", "type"],
        name = "idx_virus_sig_type"
    )]
)
data class VirusEntity(
    @PrimaryKey
    val id: String,
    val name: String?,
    val signature: String?,
    val type: String?,
    val star: String?
)
