/*
 * Sorts scan requests into two bounded channels, one for realtime scans and one for all other
 * scans, and runs one consumer coroutine per channel that executes requests in arrival order.
 * Callers first start the consumers through the observe methods, then call enqueueScan, which
 * returns a Deferred that completes when the consumer reaches that request. release cancels both
 * consumers and closes both channels.
 */
package com.cyvorio.pwendpointsdk.scan

import com.cyvorio.pwendpointsdk.contract.ScanEnqueueTimeoutException
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScanResultType
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.scanner.ScanRequest
import com.cyvorio.pwendpointsdk.scanner.ScanRequestData
import com.cyvorio.pwendpointsdk.scanner.ScanTarget

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class ScanRequestManager(
    public val coroutineScope: CoroutineScope,
    public val realtimeScope: CoroutineScope,
    private val realtimeScanQueue: Channel<ScanRequest> =
        Channel(capacity = SCAN_QUEUE_CAPACITY),
    private val queue: Channel<ScanRequest> =
        Channel(capacity = SCAN_QUEUE_CAPACITY),
) {

    /**
     * Keeps the running consumer so repeated observe calls do not start a second reader on the
     * same channel.
     */
    private var observeQueueJob: Job? = null
    private var observeRealtimeQueueJob: Job? = null

    public fun observeScanQueue(
        executeScan: suspend (
            ScanTarget,
            ScanMode,
            ScanResultType
        ) -> ScanResult,
    ) {
        // A new consumer starts only if none exists or the last one has finished or been
        // cancelled; while one is active, the executeScan passed here is ignored.
        if (observeQueueJob?.isActive == true) {
            return
        }
        observeQueueJob = startQueueConsumer(coroutineScope, queue, executeScan)
    }

    public fun observeRealtimeScanQueue(
        executeScan: suspend (
            ScanTarget,
            ScanMode,
            ScanResultType
        ) -> ScanResult,
    ) {
        if (observeRealtimeQueueJob?.isActive == true) {
            return
        }
        // Runs in realtimeScope, so realtime scans never wait behind requests in the normal queue.
        observeRealtimeQueueJob = startQueueConsumer(realtimeScope, realtimeScanQueue, executeScan)
    }

    public suspend fun enqueueScan(
        target: ScanTarget,
        mode: ScanMode,
        type: ScanResultType,
    ): Deferred<ScanResult> {
        AvLogger.logD(TAG, "Enqueued scan: $mode, for: $target.")
        // The caller gets this Deferred as soon as the send succeeds, without waiting for the scan
        // to run.
        val scanDeferred = CompletableDeferred<ScanResult>()
        try {
            // Gives up if the target queue stays full for 10 seconds
            withTimeout(timeMillis = 10_000) {
                // Only REALTIME_SCAN uses the realtime channel; every other type shares queue.
                val channel = if (type == ScanResultType.REALTIME_SCAN) {
                    realtimeScanQueue
                } else {
                    queue
                }
                channel.send(ScanRequest(ScanRequestData(target, mode, type), scanDeferred))
            }
        } catch (tce: TimeoutCancellationException) {
            AvLogger.logE(TAG, "Too many pending requests, failed to enqueue for: $target")
            // With 100 requests already waiting, the 101st sender suspends, and after 10 seconds
            // it gets this exception instead of a Deferred.
            throw ScanEnqueueTimeoutException(cause = tce)
        }
        return scanDeferred
    }

    private fun startQueueConsumer(
        scope: CoroutineScope,
        queue: ReceiveChannel<ScanRequest>,
        executeScan: suspend (
            ScanTarget,
            ScanMode,
            ScanResultType
        ) -> ScanResult,
    ): Job = scope.launch {
        // Suspends while the channel is empty and ends once the channel is closed.
        for (req in queue) {
            try {
                req.result.complete(
                    executeScan(
                        req.data.entry,
                        req.data.mode,
                        req.data.type,
                    )
                )
            } catch (ce: CancellationException) {
                // Rethrown so that cancelling the consumer stops the loop instead of being
                // recorded as a failed scan.
                throw ce
            } catch (e: Exception) {
                // Any other failure goes to the waiting caller, and the loop moves on to the next
                // request.
                req.result.completeExceptionally(e)
            }
        }
    }

    public fun release() {
        observeQueueJob?.cancel()
        observeRealtimeQueueJob?.cancel()
        // After this, any further enqueueScan call fails in send.
        queue.close()
        realtimeScanQueue.close()
    }

    public companion object {
        private val TAG = ScanRequestManager::class.java.simpleName
        public const val SCAN_QUEUE_CAPACITY: Int = 100
    }
}
