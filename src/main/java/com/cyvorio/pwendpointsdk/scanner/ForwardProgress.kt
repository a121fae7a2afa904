/*
 * Passes each internal progress value to the callback, suspending until the flow ends or
 * collection is cancelled.
 */
package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.ScanProgress

internal suspend fun AbstractOngoingScanner.forwardProgress(onProgress: suspend (ScanProgress) -> Unit) {
    internalProgressFlow.collect {
        onProgress(it)
    }
}
