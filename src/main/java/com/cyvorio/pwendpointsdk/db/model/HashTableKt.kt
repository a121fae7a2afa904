/*
 * Maps stored hash rows to HashedFile values.
 */
@file:JvmName("HashTableKt")

package com.cyvorio.pwendpointsdk.db.model

import com.cyvorio.pwendpointsdk.network.pojo.scan.FileType
import com.cyvorio.pwendpointsdk.util.HashedFile

internal fun HashTable.toHashedFile(): HashedFile {
    // A null filetype becomes VIRUS_FILE_TYPE_UNKNOWN, and the last argument is always an empty
    // string.
    return HashedFile(
        hash,
        entryName,
        path,
        isApp,
        filetype ?: FileType.VIRUS_FILE_TYPE_UNKNOWN,
        ""
    )
}
