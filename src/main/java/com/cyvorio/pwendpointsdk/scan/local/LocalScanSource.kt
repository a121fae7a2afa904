/*
 * Forwards file and directory scans unchanged to the injected Signature, and clears the
 * scanned-files cache through the DAO on the IO dispatcher.
 */
package com.cyvorio.pwendpointsdk.scan.local

import com.cyvorio.pwendpointsdk.ScanFileResult
import com.cyvorio.pwendpointsdk.Signature
import com.cyvorio.pwendpointsdk.db.dao.LocalCacheDao
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import com.cyvorio.pwendpointsdk.util.OnlineAsyncScanHashProvider
import java.io.File
import kotlinx.coroutines.withContext

internal class LocalScanSource(
    private val localCacheDao: LocalCacheDao,
    private val signature: Signature,
    private val appDispatchers: AppDispatchers,
) {
    suspend fun scanFile(
        file: File,
        originalPath: String,
        entryName: String,
        isApp: Boolean,
        hashProvider: OnlineAsyncScanHashProvider,
    ): ScanFileResult? = signature.scanFile(
        file,
        originalPath,
        entryName,
        isApp,
        hashProvider,
    )

    /**
     * Both the list and its entries may be null, passed back exactly as signature.scanDirectory
     * returns them.
     */
    suspend fun scanDirectory(
        directory: File,
        originalPath: String,
        filename: String,
        isApp: Boolean,
        hashProvider: OnlineAsyncScanHashProvider,
    ): List<ScanFileResult?>? = signature.scanDirectory(
        directory,
        originalPath,
        filename,
        isApp,
        hashProvider,
    )

    /**
     * withContext moves the database delete onto the IO dispatcher and suspends the caller until
     * deleteAll finishes.
     */
    suspend fun deleteScannedFilesCache(): Unit = withContext(appDispatchers.io()) {
        localCacheDao.deleteAll()
    }
}
