/*
 * Runs one online check for a batch while holding a semaphore permit, which limits how many
 * batches are checked at once.
 */
package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult
import com.cyvorio.pwendpointsdk.util.HashedFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun CoroutineScope.sendOnlineBatch(
    semaphore: Semaphore,
    batch: List<HashedFile>,
    scanner: OnlineScanner,
    mode: ScanMode,
    onProgress: suspend (OnlineScanResult) -> Unit
): OnlineScanResult = semaphore.withPermit {
    // Checked after the permit is acquired, so a batch that waited for a permit is not sent once
    // the scope is cancelled.
    ensureActive()
    AvLogger.logD(OnlineScanner.TAG, "Sending batch, size: ${batch.size}")
    val result = scanner.checkOnline(batch, mode)
    // The progress callback runs while the permit is still held. A slow callback delays other
    // batches waiting on the semaphore.
    onProgress(result)
    result
}
