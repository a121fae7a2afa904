/*
 * Turns each WorkInfo update into a nullable Result and passes it on: succeeded, failed or
 * cancelled work gives a final result, and any other state emits null after reporting a pause or
 * progress.
 */
package com.cyvorio.pwendpointsdk.util

import androidx.work.WorkInfo

import com.cyvorio.pwendpointsdk.logger.AvLogger

import kotlinx.coroutines.flow.FlowCollector

class WorkInfoCollector<T>(
    private val downstream: FlowCollector<Result<T>?>,
    private val createException: (Boolean) -> Throwable,
    private val tag: String,
    private val onPaused: suspend () -> Unit,
    private val onProgress: suspend (Double) -> Unit
) : FlowCollector<WorkInfo?> {

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: WorkInfo?) {
        val result: Result<T>? = when (value?.state) {
            WorkInfo.State.SUCCEEDED -> Result.success(Unit as T)
            // The flag passed to createException is false for failure and true only for
            // cancellation.
            WorkInfo.State.FAILED -> Result.failure(createException(false))
            WorkInfo.State.CANCELLED -> Result.failure(createException(true))
            WorkInfo.State.BLOCKED -> {
                AvLogger.logW(tag, "Work is blocked waiting for constraints (e.g., network)")
                onPaused()
                null // No result yet, keep waiting
            }
            WorkInfo.State.ENQUEUED -> {
                // ENQUEUED after having attempted to run means it's waiting to retry
                if (value.runAttemptCount > 0) {
                    AvLogger.logW(
                        tag,
                        "Work is enqueued for retry (attempt ${value.runAttemptCount}), likely waiting for network"
                    )
                    onPaused()
                }
                null // No result yet, keep waiting
            }
            else -> {
                // A null WorkInfo also lands here, and -1.0 marks missing progress, so only values
                // like 0.5 reach onProgress.
                val progress = value?.progress?.getDouble("progress", -1.0) ?: -1.0
                if (progress >= 0) {
                    onProgress(progress)
                }
                null
            }
        }
        // Null goes out for every unfinished update too.
        downstream.emit(result)
    }
}
