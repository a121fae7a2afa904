/*
 * Streams file or app hashes from the hash provider's channel, groups them into batches, and
 * checks each batch online as its own async job; it then merges all batch results and saves the
 * detections locally. A batch collector and sendBatch share one buffer, one last-send timestamp,
 * one job queue and one semaphore created per checkOnline call. After the channel flow ends, the
 * remaining buffered hashes are sent, and only then are all jobs awaited. A separate one-shot
 * overload checks a ready list of hashes on the IO dispatcher.
 */
package com.cyvorio.pwendpointsdk.scanner

import android.content.Context
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.network_core.NetworkOnlineObserver
import com.cyvorio.pwendpointsdk.scan.local.LocalThreatSource
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanSource
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import com.cyvorio.pwendpointsdk.util.HashedFile
import com.cyvorio.pwendpointsdk.util.OnlineAsyncScanHashProvider
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/** Orchestrates batched online scan flow. */
internal class OnlineScanner(
    internal val applicationContext: Context,
    val hashProvider: OnlineAsyncScanHashProvider,
    private val networkOnlineObserver: NetworkOnlineObserver,
    internal val onlineScanSource: OnlineScanSource,
    internal val localThreatSource: LocalThreatSource,
    private val dispatchers: AppDispatchers,
) {

    fun stopAppProducer() = hashProvider.stopAppProducer()

    fun stopFileProducer() = hashProvider.stopFileProducer()

    /** Checks the given list of hashed files online and returns the aggregated result. */
    suspend fun checkFilesOnline(file: List<HashedFile>, mode: ScanMode): OnlineScanResult {
        return checkOnline(file, mode)
    }

    companion object {
        internal val TAG: String = OnlineScanner::class.java.simpleName
        const val SCAN_FILE_LIST_SIZE = 100
        const val MAX_BATCH_SIZE = 100
        const val MIN_BATCH_SIZE = 30
        const val BATCH_WAIT_TIMEOUT = 30L
        const val MAX_BACKEND_CALLS = 4 // how many backend calls can run at the same time
    }

    /**
     * Streaming mode: runs inside coroutineScope, so every batch job started by sendBatch belongs
     * to this call and must finish before it returns.
     */
    suspend fun checkOnline(
        mode: ScanMode,
        isApp: Boolean,
        onProgress: suspend (OnlineScanResult) -> Unit,
    ): OnlineScanResult = coroutineScope {
        AvLogger.logD(TAG, "Batcher created.")
        AvLogger.logD(TAG, "Scan running on: ${Thread.currentThread().name}")

        // Returns before touching the channel, so nothing is consumed when the mode is OFFLINE or
        // the network observer reports no connection.
        if (inOfflineMode(mode)) {
            return@coroutineScope skipOnlineCheck(OnlineScanResult.OnlineScanResultType.SKIPPED_OFFLINE)
        }

        // Holds hashes gathered since the last send; sendBatch empties it fully each time.
        val buffer = ArrayDeque<HashedFile>()
        // The semaphore gets MAX_BACKEND_CALLS permits and is handed to every batch job.
        val semaphore = Semaphore(MAX_BACKEND_CALLS)
        val scanOnlineJobs = ConcurrentLinkedQueue<Deferred<OnlineScanResult>>()
        // A mutable reference, so the collector and sendBatch read and update the same timestamp.
        val lastSendTime = Ref.LongRef().apply { element = System.currentTimeMillis() }

        val channel = if (isApp) hashProvider.appHashConsumer else hashProvider.fileHashConsumer
        // Suspends until the chosen channel's flow completes; consumeAsFlow lets the channel be
        // collected only once.
        channel.consumeAsFlow().collect(
            OnlineScannerBatchCollector(
                this,
                buffer,
                lastSendTime,
                scanOnlineJobs,
                semaphore,
                this@OnlineScanner,
                mode,
                onProgress
            )
        )
        // Send remaining files
        sendBatch(this, buffer, scanOnlineJobs, lastSendTime, semaphore, mode, onProgress)
        AvLogger.logD(TAG, "Waiting for online scan to finish...")
        // Copies the queue before awaiting, because jobs are added while collection runs; awaitAll
        // throws if any batch job failed.
        val onlineAwaitResult = scanOnlineJobs.toList().awaitAll()
        AvLogger.logD(TAG, "Batcher finished sending files.")

        // A single batch with failed files marks the whole scan FAILED, e.g. batches with 0 and 2
        // failed files give FAILED and two failed entries; with no jobs the result is SUCCESS with
        // empty lists.
        val anyFailed = onlineAwaitResult.any { it.failedFiles.isNotEmpty() }
        val onlineScanStatus = if (!anyFailed)
            OnlineScanResult.OnlineScanResultType.SUCCESS
        else
            OnlineScanResult.OnlineScanResultType.FAILED

        val result = OnlineScanResult(
            onlineScanResultType = onlineScanStatus,
            detections = onlineAwaitResult.flatMap { it.detections },
            scannedFiles = onlineAwaitResult.flatMap { it.scannedFiles },
            failedFiles = onlineAwaitResult.flatMap { it.failedFiles }
        )
        // Detections are saved locally before the merged result is returned.
        cacheThreats(result.detections)
        AvLogger.logD(
            TAG,
            "Online detections count: ${result.detections.size}, files count: " +
                    "${result.scannedFiles.size}, failed count: ${result.failedFiles.size}"
        )
        return@coroutineScope result
    }

    internal suspend fun cacheThreats(threats: List<UniqueThreat>) {
        localThreatSource.saveThreats(threats)
    }

    /** Checks if the scan should be skipped. If offline mode is set or network is offline. */
    private fun inOfflineMode(mode: ScanMode) = (mode == ScanMode.OFFLINE || !networkOnlineObserver.isOnline())

    /** Drain buffer, fire async backend call, track completion job. */
    internal fun sendBatch(
        scope: CoroutineScope,
        buffer: ArrayDeque<HashedFile>,
        scanOnlineJobs: ConcurrentLinkedQueue<Deferred<OnlineScanResult>>,
        lastSendTime: Ref.LongRef,
        semaphore: Semaphore,
        mode: ScanMode,
        onProgress: suspend (OnlineScanResult) -> Unit,
    ) {
        // Stop sending batches if the scope is cancelled
        scope.ensureActive()
        // Nothing to send
        if (buffer.isEmpty()) return

        // Moves every buffered hash into a new list, so the async job owns its batch while the
        // buffer is reused for later hashes.
        val batch = ArrayList<HashedFile>()
        while (buffer.isNotEmpty()) {
            batch.add(buffer.removeFirst())
        }

        // Started in the caller's scope, so checkOnline's awaitAll and coroutineScope both wait on
        // it.
        scanOnlineJobs.add(scope.async { sendOnlineBatch(semaphore, batch, this@OnlineScanner, mode, onProgress) })
        // Set only when a batch was actually sent, since an empty buffer returns earlier.
        lastSendTime.element = System.currentTimeMillis()
    }

    private suspend fun skipOnlineCheck(
        type: OnlineScanResult.OnlineScanResultType,
        onProgress: suspend (Int, Int) -> Unit = { _, _ -> },
    ): OnlineScanResult {
        // Report completion even when the online check is skipped.
        onProgress(1, 1)
        // Gives an empty result that carries only the given result type.
        return OnlineScanResult.buildEmpty(type)
    }

    /** One-shot mode: checks a complete list of files online on the IO dispatcher. */
    internal suspend fun checkOnline(filesToCheck: List<HashedFile>, mode: ScanMode): OnlineScanResult {
        // Runs the whole list check on the IO dispatcher and returns its result to the caller's
        // context.
        return withContext(dispatchers.io()) { checkOnlineInIo(filesToCheck, this@OnlineScanner, mode) }
    }
}
