package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.Signature
import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.PwSdkContextHolder
import com.cyvorio.pwendpointsdk.contract.QuarantineResult
import com.cyvorio.pwendpointsdk.db.model.Quarantine
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.scan.local.LocalQuarantineSource
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * What a user does with a found threat: quarantine, recovery and deletion of the backup.
 *
 * A quarantined file is turned into a backup file in the SDK's private storage by the native
 * CryptQuarantine, which deletes the original; the same call on the backup gives the file back at
 * its path and deletes the backup. One record per virus name of the file points at the backup.
 */
internal class QuarantineRepository(
    private val localQuarantineSource: LocalQuarantineSource,
    private val signature: Signature,
    private val appDispatchers: AppDispatchers,
) {

    companion object {
        private const val TAG = "QuarantineRepository"
        private const val QUARANTINE_DIRECTORY = "quarantine"
    }

    /**
     * Resolved from the holder's context on each access rather than cached.
     */
    private val quarantineDirectory: File
        get() = File(PwSdkContextHolder.get().filesDir, QUARANTINE_DIRECTORY)

    /**
     * Failures are reported as [QuarantineResult.Failed] rather than thrown. When the record can't
     * be stored the backup is turned back into the file, so nothing is left without a record.
     */
    suspend fun quarantineSingleThreat(detectedThreat: DetectedThreat): QuarantineResult =
        withContext(appDispatchers.io()) {
            try {
                // A random UUID name keeps backups of files that share a name from colliding;
                // mkdirs does nothing when the directory already exists.
                val backupFile = File(quarantineDirectory.apply { mkdirs() }, UUID.randomUUID().toString())
                if (!signature.checkCryptQuarantine(detectedThreat.path, backupFile.absolutePath)) {
                    // A false result from the native call is turned into an exception, so the
                    // outer catch reports it as Failed.
                    throw IOException("Unable to quarantine ${detectedThreat.path}")
                }
                // All records of this file share one timestamp.
                val date = Date()
                try {
                    localQuarantineSource.insertIntoQuarantine(detectedThreat.threats.map {
                        Quarantine(
                            dateTime = date,
                            virusName = it.virusName,
                            filePath = detectedThreat.path,
                            backupFile = backupFile.absolutePath
                        )
                    })
                } catch (e: Exception) {
                    // The result of the restore is not checked; the insert error is rethrown
                    // either way.
                    signature.checkCryptQuarantine(backupFile.absolutePath, detectedThreat.path)
                    throw e
                }
                AvLogger.logD(TAG, "Quarantined ${detectedThreat.path}")
                QuarantineResult.Completed(detectedThreat)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that withContext cancels instead of returning
                // Failed.
                throw e
            } catch (e: Exception) {
                AvLogger.logE(TAG, "Quarantine of ${detectedThreat.path} failed", e)
                QuarantineResult.Failed(detectedThreat, e)
            }
        }

    /**
     * Each threat gives its Completed or Failed result followed by the running Progress; a failed
     * item does not stop the batch.
     */
    suspend fun quarantineThreats(detectedThreats: List<DetectedThreat>): Flow<QuarantineResult> = flow {
        var failed = 0
        detectedThreats.forEachIndexed { index, detectedThreat ->
            val result = quarantineSingleThreat(detectedThreat)
            // With three threats where the second fails, Progress goes (1,3,0), (2,3,1), (3,3,1).
            if (result is QuarantineResult.Failed) failed++
            emit(result)
            emit(QuarantineResult.Progress(index + 1, detectedThreats.size, failed))
        }
    }

    suspend fun getQuarantinedFiles(): List<DetectedThreat.MaliciousFile> =
        localQuarantineSource.getQuarantineList()

    suspend fun getQuarantinedByPath(path: String): DetectedThreat.MaliciousFile? =
        localQuarantineSource.getQuarantinedByPath(path)

    /**
     * The backup is turned back into the file at its path and the records go. A file that is not
     * in quarantine is left as it is.
     */
    suspend fun recoverFromQuarantine(detectedThreat: DetectedThreat.MaliciousFile) {
        withContext(appDispatchers.io()) {
            // Without a record the backup path is unknown, so nothing is done.
            if (localQuarantineSource.getQuarantinedByPath(detectedThreat.path) == null) {
                return@withContext
            }
            val backupPath = localQuarantineSource.getQuarantineEncPath(detectedThreat.path)
            // A failed restore throws before the records are removed, so the item stays in
            // quarantine.
            if (!signature.checkCryptQuarantine(backupPath, detectedThreat.path)) {
                throw IOException("Unable to recover ${detectedThreat.path} from quarantine")
            }
            localQuarantineSource.removeItemFromRecoverList(detectedThreat)
            AvLogger.logD(TAG, "Recovered ${detectedThreat.path}")
        }
    }

    /**
     * Deletes the backup file and the records, so the file can't be recovered any more.
     */
    suspend fun deleteQuarantineRecover(detectedThreat: DetectedThreat) {
        withContext(appDispatchers.io()) {
            if (localQuarantineSource.getQuarantinedByPath(detectedThreat.path) == null) {
                return@withContext
            }
            // The result of delete is ignored; the records are removed even if the backup file was
            // already gone.
            File(localQuarantineSource.getQuarantineEncPath(detectedThreat.path)).delete()
            localQuarantineSource.removeItemFromRecoverList(detectedThreat)
        }
    }

    /**
     * Removes only the records of the threat, keyed by path and virus name.
     */
    suspend fun deleteThreatFromRecoverList(detectedThreat: DetectedThreat) =
        localQuarantineSource.removeItemFromRecoverList(detectedThreat)

    /**
     * Deletes every backup file and every record.
     */
    suspend fun deleteQuarantine() {
        withContext(appDispatchers.io()) {
            // The result of deleteRecursively is ignored, so the records are removed even when
            // some backup files remain.
            quarantineDirectory.deleteRecursively()
            localQuarantineSource.deleteQuarantine()
        }
    }
}
