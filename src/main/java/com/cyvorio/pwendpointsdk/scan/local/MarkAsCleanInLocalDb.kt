/*
 * Saves an MD5 and its scan flags for a file as one HashTable row in the local cache.
 */
package com.cyvorio.pwendpointsdk.scan.local

import com.cyvorio.pwendpointsdk.db.model.HashTable
import com.cyvorio.pwendpointsdk.network.pojo.scan.FileType

internal suspend fun LocalThreatSource.markAsCleanInLocalDbBlock(
    md5: String,
    fileType: FileType,
    entryName: String,
    filePath: String,
    isApp: Boolean,
    scannedOnline: Boolean,
    isOnlineScanRequired: Boolean
) {
    val hashTable = HashTable(
        hash = md5,
        filetype = fileType,
        entryName = entryName,
        path = filePath,
        isApp = isApp,
        scannedOnline = scannedOnline,
        isOnlineScanRequired = isOnlineScanRequired
    )

    // No lookup comes before the insert, so what happens on a repeat for the same file depends on
    // the DAO.
    localCacheDao.insert(hashTable)
}
