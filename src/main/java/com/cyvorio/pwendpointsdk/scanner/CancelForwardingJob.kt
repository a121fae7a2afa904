/*
 * Cancels the given forwarding job under the scanner mutex and suspends until it has fully
 * finished.
 */
package com.cyvorio.pwendpointsdk.scanner

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.withLock

internal suspend fun AbstractOngoingScanner.cancelForwardingJob(forwardingJob: Job) {
    mutex.withLock {
        forwardingJob.cancelAndJoin()
    }
}
