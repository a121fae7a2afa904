/*
 * Runs one incremental signatures update as a WorkManager coroutine job, handing the work to the
 * repository from ServiceLocator. The outcome becomes a WorkManager Result: success when the
 * update returns, failure on a missing connection or any other exception, while cancellation is
 * rethrown.
 */
package com.cyvorio.pwendpointsdk.signatures

import android.content.Context
import androidx.annotation.WorkerThread
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.cyvorio.pwendpointsdk.contract.NoInternetConnectionException
import com.cyvorio.pwendpointsdk.di.ServiceLocator
import com.cyvorio.pwendpointsdk.logger.AvLogger
import java.util.concurrent.CancellationException

class SignaturesIncrementalUpdateWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    /**
     * Resolved when WorkManager constructs the worker, so ServiceLocator must be ready before any
     * run.
     */
    private val signaturesRepository = ServiceLocator.getSignaturesRepository()

    @WorkerThread
    override suspend fun doWork(): Result {
        return try {
            AvLogger.logD(TAG, "Start signatures incremental update work")
            signaturesRepository.performIncrementalUpdate()
            AvLogger.logI(TAG, "Finished signatures incremental update work")
            Result.success()
        } catch (e: NoInternetConnectionException) {
            AvLogger.logE(TAG, "No internet connection, skipping update", e)
            Result.failure()
        } catch (e: CancellationException) {
            AvLogger.logD(TAG, "Signatures update cancelled", e)
            // rethrow so the cancellation propagates
            throw e
        } catch (e: Exception) {
            AvLogger.logE(TAG, "Signatures incremental update error: ${e.message}", e)
            Result.failure()
        }
    }

    companion object {
        private val TAG = SignaturesIncrementalUpdateWorker::class.java.simpleName
    }
}
