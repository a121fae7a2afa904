/*
 * Batches hashed files from a flow and hands them to the online scanner. Each emitted file is
 * appended to a shared buffer. A batch is sent once the buffer reaches the maximum size, or once
 * it holds at least the minimum size and the batch wait timeout has passed since the last send.
 * The collector never removes buffered files or updates the last send time itself. It passes the
 * buffer, the clock, the job queue and the semaphore to sendBatch.
 */
package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult
import com.cyvorio.pwendpointsdk.util.HashedFile
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Semaphore

/**
 * All constructor state is shared with sendBatch. lastSendTime is a Ref.LongRef, so any update
 * sendBatch makes to it is seen by later emit calls.
 */
internal class OnlineScannerBatchCollector (
    private val scope: CoroutineScope,
    private val buffer: ArrayDeque<HashedFile>,
    private val lastSendTime: Ref.LongRef,
    private val scanOnlineJobs: ConcurrentLinkedQueue<Deferred<OnlineScanResult>>,
    private val semaphore: Semaphore,
    private val scanner: OnlineScanner,
    private val mode: ScanMode,
    private val onProgress: suspend (OnlineScanResult) -> Unit
) : FlowCollector<HashedFile> {

    override suspend fun emit(value: HashedFile) {
        // Throws CancellationException once the scope is cancelled, so no further files are
        // buffered or sent.
        scope.ensureActive()

        buffer.addLast(value)
        // The timeout is only checked when a file arrives. A partial batch older than the timeout
        // still waits for the next emit.
        val now = System.currentTimeMillis()
        // Send a full batch right away, or a partial one once enough time has passed since the last send
        val shouldSend =
            buffer.size == OnlineScanner.MAX_BATCH_SIZE ||
                    (buffer.size >= OnlineScanner.MIN_BATCH_SIZE &&
                            (now - lastSendTime.element) >= OnlineScanner.BATCH_WAIT_TIMEOUT)

        if (shouldSend) {
            scanner.sendBatch(
                scope,
                buffer,
                scanOnlineJobs,
                lastSendTime,
                semaphore,
                mode,
                onProgress
            )
        }
    }

}
