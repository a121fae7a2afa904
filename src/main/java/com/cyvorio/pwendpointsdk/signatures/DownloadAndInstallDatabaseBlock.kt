package com.cyvorio.pwendpointsdk.signatures

import com.cyvorio.pwendpointsdk.logger.AvLogger
import java.io.File

/**
 * A null exception means the download succeeded and the new file is installed; otherwise the
 * partial file is removed and the error is rethrown.
 */
internal suspend fun SignaturesRepository.downloadAndInstallDatabaseBlock(
    exception: Throwable?,
    databaseFile: File
) {
    if (exception == null) {
        AvLogger.logD("SignaturesRepository", "Initialise database from a new zip")

        // Rebuild before reading the version so the DAO reads the newly downloaded file, not the
        // previous connection.
        signaturesDbProvider.rebuild()
        val version = dbVersionDao().getVersion() ?: error("Database not found after download")
        saveSignaturesUpdateDate(version)

        signature.awaitInitialised()
        signature.initialiseDatabase()
    } else {
        AvLogger.logW("SignaturesRepository", "Database download error", exception)
        // The unzip writes beside the database and renames over it only once complete, so the
        // partial file is that temp file; an installed database stays.
        val partialFile = databaseFile.unzipTempFile()
        if (partialFile.exists()) {
            partialFile.delete()
        }
        throw exception
    }
}
