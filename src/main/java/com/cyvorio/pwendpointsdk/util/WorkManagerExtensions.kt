/*
 * Suspends callers until WorkManager work finishes, in two ways. One waits until no work matching
 * a query is running or enqueued. The other follows one request by id, passes each update to a
 * collector that also reports progress and pauses, and returns the first non-null result.
 */
package com.cyvorio.pwendpointsdk.util

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery

import com.cyvorio.pwendpointsdk.contract.SignaturesUpdateException
import com.cyvorio.pwendpointsdk.logger.AvLogger

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * Returns as soon as the mapped flag is false. An empty match list gives false, so a query with no
 * work returns at once.
 */
internal suspend fun WorkManager.awaitWorkCompletion(query: WorkQuery) {
    this
        .getWorkInfosFlow(query)
        .map { workInfo ->
            if (workInfo.isNotEmpty()) {
                // Only the first entry's state is logged, even when the query matches several.
                AvLogger.logD("WorkManager", "awaitWorkCompletion: found work in state ${workInfo.first().state}")
            }
            workInfo.any {
                it.state == WorkInfo.State.RUNNING ||
                        it.state == WorkInfo.State.ENQUEUED
            }
        }
        .distinctUntilChanged()
        .filter { running -> !running }
        .first()
}

/**
 * The first non-null emission cancels the id flow and becomes the result.
 */
internal suspend fun WorkManager.observeWorkInfo(
    tag: String,
    workRequest: OneTimeWorkRequest,
    onProgress: suspend (progress: Double) -> Unit,
    onPaused: suspend () -> Unit = { },
    createException: (cancelRequested: Boolean) -> SignaturesUpdateException
): Result<Unit> {
    // WorkInfoCollector maps each WorkInfo to a result (null while the work is still going) and
    // reports the worker's "progress" Double fraction and pauses on the way.
    return flow {
        getWorkInfoByIdFlow(workRequest.id)
            .onStart {
                AvLogger.logD(tag, "observe work info for ${workRequest.tags}")
            }
            .collect(WorkInfoCollector<Unit>(this, createException, tag, onPaused, onProgress))
    }
        .first { result ->
            result != null
        }
        ?: Result.failure(createException(true))
}
