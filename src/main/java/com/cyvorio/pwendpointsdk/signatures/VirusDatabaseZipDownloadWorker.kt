/*
 * Runs as a WorkManager coroutine worker that drives the repository's signatures database
 * download-and-install flow until the flow completes. Each progress value from the flow is
 * published as work progress data under one key, where observers of this work can read it. Every
 * caught exception, including cancellation and missing connectivity, ends the work as a failure;
 * only the log level and message differ.
 */
package com.cyvorio.pwendpointsdk.signatures

import android.content.Context

import androidx.annotation.WorkerThread
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters

import com.cyvorio.pwendpointsdk.contract.NoInternetConnectionException
import com.cyvorio.pwendpointsdk.di.ServiceLocator
import com.cyvorio.pwendpointsdk.logger.AvLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope

/**
 * Background worker for downloading and installing signatures database
 * Obtains the repository from the service locator
 */
class VirusDatabaseZipDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * Resolved from ServiceLocator while the worker is being constructed, so the locator must
     * already be able to supply the repository when WorkManager creates this worker.
     */
    private val signaturesRepository: SignaturesRepository = ServiceLocator.getSignaturesRepository()

    @WorkerThread
    override suspend fun doWork(): Result =
        coroutineScope {
            try {
                AvLogger.logD(TAG, "Zip download started")

                // Collect the flow and report progress
                signaturesRepository.downloadAndInstallSignaturesDatabase().collect { progress ->
                    setProgressAsync(buildProgress(progress))
                }
                AvLogger.logI(TAG, "downloading and installation of a signatures database is finished")
                // Reached only after the flow has completed without throwing.
                Result.success()
            } catch (e: CancellationException) {
                AvLogger.logD(TAG, "Zip download cancelled", e)
                Result.failure()
            } catch (e: NoInternetConnectionException) {
                // This branch sits before the general Exception branch, so a missing connection is
                // logged as a warning rather than an error; the work still ends as a failure.
                AvLogger.logW(TAG, "No internet connection during download - skipping update", e)
                Result.failure()
            } catch (e: Exception) {
                AvLogger.logE(TAG, "Zip download failed", e)
                Result.failure()
            }
        }

    /**
     * Builds progress data for work manager reporting.
     *
     * @param progress Download progress
     * @return Data object containing progress information
     */
    internal fun buildProgress(progress: Double): Data =
        Data
            .Builder()
            .putDouble(DOWNLOAD_PROGRESS_KEY, progress)
            .build()

    companion object {
        private val TAG = VirusDatabaseZipDownloadWorker::class.java.simpleName // "VirusDatabaseZipDownloadWorker"

        // Observers must read the progress fraction with this same key.
        private const val DOWNLOAD_PROGRESS_KEY = "progress"
    }
}
