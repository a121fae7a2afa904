package com.cyvorio.pwendpointsdk.util

import kotlinx.coroutines.sync.Semaphore

/**
 * Shared semaphore for coordinating unzip workers.
 */
object UnzipSemaphores {
    /**
     * Shared semaphore available to all unzip workers.
     * Limits global concurrency to 4 concurrent unzip operations.
     */
    internal val semaphore = Semaphore(4)
}
