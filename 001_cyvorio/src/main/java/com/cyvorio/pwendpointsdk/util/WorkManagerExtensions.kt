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
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

/**
 * Returns once no work matching the query is RUNNING or ENQUEUED. An empty result counts as
 * finished, so a query that matches nothing returns at once. BLOCKED work is not waited for.
 */
internal suspend fun WorkManager.awaitWorkCompletion(query: WorkQuery) {
    this
        .getWorkInfosFlow(query)
        .map { workInfo ->
            if (workInfo.isNotEmpty()) {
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

internal suspend fun WorkManager.observeWorkInfo(
    tag: String,
    workRequest: OneTimeWorkRequest,
    onProgress: suspend (progress: Double) -> Unit,
    onPaused: suspend () -> Unit = { },
    createException: (cancelRequested: Boolean) -> SignaturesUpdateException
): Result<Unit> {
    return this
        .getWorkInfoByIdFlow(workRequest.id)
        .onStart {
            AvLogger.logD(tag, "observe work info for ${workRequest.tags}")
        }
        .map { workInfo ->
            when (workInfo.state) {
                WorkInfo.State.SUCCEEDED -> {
                    AvLogger.logD(tag, "work info ${workInfo.tags} has succeeded")
                    // Progress data is only set while work is running, so completion is reported
                    // as 100 here.
                    onProgress(100.0)
                    return@map Result.success(Unit)
                }
                WorkInfo.State.FAILED -> {
                    AvLogger.logD(tag, "work info ${workInfo.tags} has failed")
                    // false marks a failure that was not a cancellation; the CANCELLED branch
                    // passes true.
                    return@map Result.failure(createException(false))
                }
                WorkInfo.State.CANCELLED -> {
                    AvLogger.logD(tag, "work info ${workInfo.tags} has been cancelled")
                    return@map Result.failure(createException(true))
                }
                WorkInfo.State.BLOCKED -> {
                    AvLogger.logD(tag, "work info ${workInfo.tags} is paused until the device has connectivity.")
                    onPaused()
                    // null keeps the flow collecting until a terminal state arrives.
                    null
                }
                // Enqueued work is still waiting to start
                WorkInfo.State.ENQUEUED -> null
                else -> {
                    val progress: Int = workInfo.progress.getInt(PROGRESS, 0)
                    // When TOTAL is missing, the Int.MAX_VALUE default keeps the percentage near
                    // 0. For example, 50 of 200 gives 25.0.
                    val total: Int = workInfo.progress.getInt(TOTAL, Int.MAX_VALUE)
                    val percentage: Double = (progress.toDouble() / total.toDouble()) * 100.0

                    AvLogger.logD(tag, "work info ${workInfo.tags} - ${percentage}%")
                    onProgress(percentage)
                    null
                }
            }
        }
        .first { result ->
            result != null
        }
        ?: Result.failure(createException(true))
}
