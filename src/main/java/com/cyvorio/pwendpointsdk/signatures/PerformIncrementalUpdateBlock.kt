/*
 * Finishes an incremental signature update: it logs the processed count, stores the server's id
 * and name as the local version, rebuilds the database connection, and then records the update
 * date for that version.
 */
package com.cyvorio.pwendpointsdk.signatures

import com.cyvorio.pwendpointsdk.contract.SignaturesVersion
import com.cyvorio.pwendpointsdk.db.model.VirusDbVersion
import com.cyvorio.pwendpointsdk.logger.AvLogger

internal suspend fun SignaturesRepository.performIncrementalUpdateBlock(
    totalProcessed: Int,
    serverVersion: SignaturesVersion
) {
    AvLogger.logI("SignaturesRepository", "Incremental update completed. Total processed = $totalProcessed")

    // The id is stored as a string, so server id 42 becomes "42".
    dbVersionDao().setVersion(
        VirusDbVersion(
            serverVersion.id.toString(),
            serverVersion.versionName
        )
    )
    signaturesDbProvider.rebuild()
    AvLogger.logD("SignaturesRepository", "Database connection rebuilt after incremental update")

    saveSignaturesUpdateDate(
        VirusDbVersion(
            serverVersion.id.toString(),
            serverVersion.versionName,
        )
    )
}
