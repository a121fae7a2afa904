/*
 * Fetches the server's signatures version and downloads the zipped signatures database.
 * getServerVersion calls the version service on the IO dispatcher and turns any failure into
 * UnableToGetServerVersionException. downloadSignaturesDatabaseZip returns a cold flow; each
 * collection takes a mutex, writes the response to a fixed cache file, emits progress fractions,
 * unzips into the destination and emits 1.0. The mutex is needed because every collection reuses
 * the same cache filename.
 */
package com.cyvorio.pwendpointsdk.signatures

import android.content.Context
import androidx.annotation.WorkerThread
import com.cyvorio.pwendpointsdk.contract.SignaturesVersion
import com.cyvorio.pwendpointsdk.contract.UnableToGetServerVersionException
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.network.provider.NetworkServiceProvider
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fetches the signatures version from the server and downloads the signatures database.
 */
internal class SignaturesSource(
    private val applicationContext: Context,
    private val networkServiceProvider: NetworkServiceProvider,
    private val appDispatchers: AppDispatchers
) {
    companion object {
        private const val TAG = "SignaturesSource"
        private const val DATABASE_FILENAME_ON_SERVER = "virusdatabase"
        private const val DOWNLOAD_ZIP_BUFFER_SIZE_BYTES = 4096
    }

    suspend fun getServerVersion(): SignaturesVersion =
        withContext(appDispatchers.io()) {
            try {
                AvLogger.logD(TAG, "Getting signatures version from server")
                networkServiceProvider.signaturesVersionService.getSignaturesVersion()
            } catch (e: Exception) {
                AvLogger.logE(TAG, "Failed to get server version", e)
                // Callers see only this exception type; the underlying cause is recorded only in
                // the log line above.
                throw UnableToGetServerVersionException()
            }
        }

    /**
     * Serializes downloads within this instance because they all share downloaded.zip in the cache
     * directory; a second collector suspends until the first releases the lock.
     */
    private val downloadDatabaseZipMutex = Mutex()

    fun downloadSignaturesDatabaseZip(
        destinationDatabaseFile: File,
        progressReportIntervalMs: Long = 100
    ): Flow<Double> =
        flow {
            downloadDatabaseZipMutex.withLock {
                AvLogger.logD(TAG, "Zip download started")
                val zipFile = File(applicationContext.cacheDir, "downloaded.zip")
                // Clears any file left by an earlier run so the download starts from an empty
                // file.
                zipFile.delete()
                zipFile.createNewFile()

                try {
                    /* Download */
                    val downloadZipResponse = networkServiceProvider.signaturesDatabaseService.downloadSignaturesDatabase()
                    downloadZipResponse.byteStream().use { downloadStream ->
                        zipFile.outputStream().use { fileOutputStream ->
                            var bytesReadCounter: Long = 0
                            // Progress is bytes read divided by this length; for example, 4096
                            // bytes read of 8192 gives 0.5.
                            val zipSize = downloadZipResponse.contentLength()
                            // Starting at zero means the first chunk always triggers a report,
                            // since the current time minus zero exceeds any normal interval.
                            var lastProgressReportTime = 0L
                            val buffer = ByteArray(DOWNLOAD_ZIP_BUFFER_SIZE_BYTES)
                            while (true) {
                                val currentByteCount = downloadStream.read(buffer)
                                if (currentByteCount == -1) {
                                    break
                                }
                                bytesReadCounter += currentByteCount
                                fileOutputStream.write(buffer, 0, currentByteCount)

                                val currentTime = System.currentTimeMillis()
                                val timeSinceLastUpdateMs = currentTime - lastProgressReportTime

                                // Throttles emissions: with the default 100 ms, progress is
                                // emitted at most once per interval, and the comparison is
                                // strictly greater.
                                if (timeSinceLastUpdateMs > progressReportIntervalMs) {
                                    lastProgressReportTime = currentTime
                                    emit(bytesReadCounter.toDouble() / zipSize.toDouble())
                                    AvLogger.logD(TAG, "Zip Worker: Downloading Zip Progress ${bytesReadCounter.toDouble() / zipSize.toDouble()}")
                                }
                            }
                            AvLogger.logD(TAG, "Zip Worker: Downloading Zip Completed, zip size = ${bytesReadCounter / 1024} kb")

                            /* Move database from zip to target location */
                            zipFile.unzipDatabaseTo(destinationDatabaseFile)
                            AvLogger.logI(TAG, "Zip Worker: Database extracted successfully to $destinationDatabaseFile")
                            // Emitted only after extraction, so 1.0 means the database is in
                            // place, not just that the download finished.
                            emit(1.0)
                        }
                    }
                } catch (e: Exception) {
                    AvLogger.logE(TAG, "Zip download failed", e)
                    // Rethrown so the collector receives the failure; the finally block still
                    // deletes the cache file on success and on failure.
                    throw e
                } finally {
                    zipFile.delete()
                }
            }
        }.flowOn(appDispatchers.io())

    @WorkerThread
    private suspend fun File.unzipDatabaseTo(destinationDatabaseFile: File) {
        // Reuses the caller's own context, which here is the IO dispatcher applied by flowOn, so
        // the unzip runs off the main thread.
        withContext(coroutineContext) {
            unzipDatabaseBlock(this@unzipDatabaseTo, destinationDatabaseFile)
        }
    }
}
