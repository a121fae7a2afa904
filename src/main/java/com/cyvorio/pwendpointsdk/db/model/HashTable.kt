package com.cyvorio.pwendpointsdk.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.cyvorio.pwendpointsdk.network.pojo.scan.FileType

/**
 * The unique (hash, path) index allows only one row per pair, so inserting a duplicate conflicts;
 * the path index serves lookups by path alone.
 */
@Entity(
    tableName = "hashtable",
    indices = [
        Index("path"),
        Index(value = ["hash","path"], unique = true)]
)
/**
 * By default a new row is marked as not yet scanned online but still needing it; filetype may be
 * null.
 */
data class HashTable(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(defaultValue = "0")
    val id: Long = 0,
    @ColumnInfo(defaultValue = "")
    val hash: String,
    val filetype: FileType?,
    @ColumnInfo(defaultValue = "")
    val entryName: String,
    @ColumnInfo(defaultValue = "")
    val path: String,
    @ColumnInfo(defaultValue = "0")
    val isApp: Boolean,
    @ColumnInfo(defaultValue = "0")
    val scannedOnline: Boolean = false,
    @ColumnInfo(defaultValue = "1")
    val isOnlineScanRequired : Boolean = true
)
