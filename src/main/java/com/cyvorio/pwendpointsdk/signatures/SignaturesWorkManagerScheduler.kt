/*
 * Schedules signature-update work through WorkManager and suspends callers until that work
 * finishes. The full path chains a database zip download and an incremental update into one
 * WorkManager chain, streams progress through a channel flow, and hands observation to
 * DatabaseDownloadAwaiter. The standalone path enqueues only the incremental update and waits in
 * awaitIncrementalUpdateWork, which asks the scan repository to delete its local database on
 * success. Every request carries one shared tag, so cancellation and completion waiting act on all
 * of them together.
 */
package com.cyvorio.pwendpointsdk.signatures

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.cyvorio.pwendpointsdk.contract.SignatureUpdateIsCancelledException
import com.cyvorio.pwendpointsdk.contract.SignaturesIncrementalUpdateException
import com.cyvorio.pwendpointsdk.contract.SignaturesVersion
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.repository.ScanRepository
import com.cyvorio.pwendpointsdk.util.Time
import com.cyvorio.pwendpointsdk.util.awaitWorkCompletion
import com.cyvorio.pwendpointsdk.util.observeWorkInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SignaturesWorkManagerScheduler(
    internal val workManager: WorkManager,
    private val scanRepository: ScanRepository,
    private val time: Time,
) : SignaturesWorkScheduler {

    companion object {
        internal val TAG = SignaturesWorkManagerScheduler::class.java.simpleName
        /**
         * Added to every request built here; cancelAllWork and awaitWorkCompletion select work
         * only by this tag.
         */
        private const val TAG_SIGNATURE_UPDATE = "signature_update"
    }

    /**
     * Schedules the database download followed by an incremental update and returns a channel flow
     * emitting the download progress.
     */
    override suspend fun scheduleAndObserveDatabaseDownload(): Flow<SignaturesUpdateProgress> {
        return channelFlow {
            // The time suffix keeps this download's tag apart from earlier runs; for example, a
            // time value of 1000 gives "DBUPDATE_WORK_TAG_1000".
            val uniqueTag = "DBUPDATE_WORK_TAG_" + time.currentDate.time
            val downloadDatabaseWorkRequest =
                OneTimeWorkRequest.Builder(VirusDatabaseZipDownloadWorker::class.java)
                    .addTag(uniqueTag)
                    .addTag(TAG_SIGNATURE_UPDATE)
                    .build()
            val incrementalUpdateRequest =
                OneTimeWorkRequest.Builder(SignaturesIncrementalUpdateWorker::class.java)
                    .addTag(TAG_SIGNATURE_UPDATE)
                    .build()
            // Chaining with then makes the incremental update wait for the download to succeed; if
            // the download fails or is cancelled, WorkManager does not run the update.
            workManager.beginWith(downloadDatabaseWorkRequest)
                .then(incrementalUpdateRequest)
                .enqueue()
			try {
                // The launched coroutine uses the caller's context, so it is cancelled along with
                // the flow's producer; this suspension ends only when DatabaseDownloadAwaiter
                // resumes the continuation.
                suspendCancellableCoroutine<Unit> { continuation ->
                    CoroutineScope(continuation.context).launch {
                        DatabaseDownloadAwaiter(
                            this@SignaturesWorkManagerScheduler,
                            downloadDatabaseWorkRequest,
                            continuation,
                            this@channelFlow,
                            incrementalUpdateRequest,
                        ).await()
                    }
                }
			} catch (e: Exception) {
                // A failure passed to the continuation lands here, and closing the flow with it
                // rethrows it to collectors.
                AvLogger.logE(TAG, "Error during database download observation", e)
                close(e)
            }
        }
    }

    override suspend fun scheduleAndAwaitIncrementalUpdate(
        fromVersion: SignaturesVersion,
        toVersion: SignaturesVersion
    ) {
        val workRequest = OneTimeWorkRequest.Builder(SignaturesIncrementalUpdateWorker::class.java).addTag(TAG_SIGNATURE_UPDATE).build()
        workManager.enqueue(workRequest)
        // Suspends until awaitIncrementalUpdateWork resumes the continuation, with either success
        // or the mapped exception.
        suspendCancellableCoroutine<Unit> { continuation ->
            CoroutineScope(continuation.context).launch {
                awaitIncrementalUpdateWork(workRequest, continuation)
            }
        }
    }

    internal suspend fun awaitIncrementalUpdateWork(
        incrementalUpdateRequest: OneTimeWorkRequest,
        continuation: kotlinx.coroutines.CancellableContinuation<Unit>
    ) {
        // The createException lambda maps a cancelled request to
        // SignatureUpdateIsCancelledException and any other failure to
        // SignaturesIncrementalUpdateException.
        workManager.observeWorkInfo(
            tag = TAG,
            workRequest = incrementalUpdateRequest,
            onProgress = {},
            createException = { isCancelled ->
                if (isCancelled) {
                    SignatureUpdateIsCancelledException()
                } else {
                    SignaturesIncrementalUpdateException("Failed to update signatures after database download")
                }
            },
        ).onFailure {
            // Returning right after resuming with the error skips the local database deletion and
            // avoids resuming the continuation a second time.
            continuation.resumeWithException(it)
            return@awaitIncrementalUpdateWork
        }
        AvLogger.logI(TAG, "Both database download and incremental update completed successfully")
        // Runs only after the update has succeeded, so the local database is never removed while
        // it is still needed.
        scanRepository.deleteLocalDb()
        continuation.resume(Unit)
    }

    override fun cancelAllWork() {
        // Cancels both links of the download chain and any standalone incremental update, since
        // all of them share this tag.
        workManager.cancelAllWorkByTag(TAG_SIGNATURE_UPDATE)
    }

    override suspend fun awaitWorkCompletion() {
        // Only running or enqueued work is matched, so work that has already finished or failed
        // does not hold up the wait.
        val query = WorkQuery.Builder.fromTags(listOf(TAG_SIGNATURE_UPDATE))
            .addStates(listOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED))
            .build()
        workManager.awaitWorkCompletion(query)
    }
}
