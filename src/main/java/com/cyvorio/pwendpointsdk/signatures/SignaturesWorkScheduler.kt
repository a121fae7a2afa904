/*
 * Defines how signature work is scheduled: a database download observed as a progress flow, an
 * awaited incremental update between two versions, cancellation, and waiting for completion.
 */
package com.cyvorio.pwendpointsdk.signatures

import com.cyvorio.pwendpointsdk.contract.SignaturesVersion

import kotlinx.coroutines.flow.Flow

internal interface SignaturesWorkScheduler {
    suspend fun scheduleAndObserveDatabaseDownload(): Flow<SignaturesUpdateProgress>

    suspend fun scheduleAndAwaitIncrementalUpdate(
        fromVersion: SignaturesVersion,
        toVersion: SignaturesVersion,
    )

    fun cancelAllWork()

    suspend fun awaitWorkCompletion()
}
