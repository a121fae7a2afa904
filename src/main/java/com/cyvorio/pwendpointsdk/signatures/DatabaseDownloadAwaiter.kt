/*
 * Waits for a signatures database download work request to finish, relaying its progress and
 * paused states into a producer flow. If the download succeeds, it hands off to the scheduler to
 * wait for the incremental update. The caller supplies the continuation. On failure, await resumes
 * it with a cancellation or download exception. On success, the same continuation is passed to the
 * scheduler's awaitIncrementalUpdateWork.
 */
package com.cyvorio.pwendpointsdk.signatures

import androidx.work.OneTimeWorkRequest

import com.cyvorio.pwendpointsdk.contract.SignatureUpdateIsCancelledException
import com.cyvorio.pwendpointsdk.contract.SignaturesDatabaseDownloadException
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.util.observeWorkInfo

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.onFailure

/**
 * Coordinates observation of database download completion and triggers incremental update.
 */
internal class DatabaseDownloadAwaiter(
    private val scheduler: SignaturesWorkManagerScheduler,
    private val downloadDatabaseWorkRequest: OneTimeWorkRequest,
    private val continuation: CancellableContinuation<Unit>,
    private val channelFlow: ProducerScope<SignaturesUpdateProgress>,
    private val incrementalUpdateRequest: OneTimeWorkRequest,
) {
    /**
     * Suspends until observeWorkInfo returns a result for the download request. On success, await
     * does not resume the continuation itself and leaves it to awaitIncrementalUpdateWork.
     */
    suspend fun await() {
        // The createException lambda maps a cancelled work outcome to
        // SignatureUpdateIsCancelledException and any other failure to
        // SignaturesDatabaseDownloadException, so the failure branch below can pass that exception
        // straight to the continuation.
        val result = scheduler.workManager.observeWorkInfo(
            tag = SignaturesWorkManagerScheduler.TAG,
            workRequest = downloadDatabaseWorkRequest,
            onProgress = downloadProgressHandler(channelFlow),
            onPaused = { handlePause() },
            createException = { isCancelled ->
                if (isCancelled) SignatureUpdateIsCancelledException() else SignaturesDatabaseDownloadException()
            },
        )

        result.fold(
            onSuccess = {
                AvLogger.logI(
                    SignaturesWorkManagerScheduler.TAG,
                    "Database download completed successfully, waiting for incremental update",
                )
                scheduler.awaitIncrementalUpdateWork(incrementalUpdateRequest, continuation)
            },
            onFailure = { exception ->
                continuation.resumeWithException(exception)
            },
        )
    }

    /**
     * Forwards each download progress fraction to the flow; a value that can't be sent is dropped
     * with a warning.
     */
    private fun downloadProgressHandler(
        channelFlow: ProducerScope<SignaturesUpdateProgress>,
    ): suspend (Double) -> Unit = { progress ->
        val result = channelFlow.trySend(SignaturesUpdateProgress.Progress(progress))
        if (result.isFailure) {
            AvLogger.logW(SignaturesWorkManagerScheduler.TAG, "Failed to send progress: ${result.exceptionOrNull()}")
        }
    }

    /**
     * Uses trySend because this function does not suspend; if the channel is full or closed, the
     * Paused state is dropped and only a warning is logged.
     */
    private fun handlePause() {
        channelFlow.trySend(SignaturesUpdateProgress.Paused).onFailure { error ->
            AvLogger.logW(
                SignaturesWorkManagerScheduler.TAG,
                "Failed to send paused state: $error",
            )
        }
    }
}
