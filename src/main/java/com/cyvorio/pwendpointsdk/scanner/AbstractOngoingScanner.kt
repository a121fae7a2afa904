package com.cyvorio.pwendpointsdk.scanner

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanProgress
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScanResultType
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.repository.ScanRepository
import com.cyvorio.pwendpointsdk.repository.ScanResultRepository
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal abstract class AbstractOngoingScanner(
    private val appDispatchers: AppDispatchers,
    internal val scanRepository: ScanRepository,
    private val scanResultRepository: ScanResultRepository
) {
    abstract val tag: String
    internal val mutex = Mutex()
    private var scanJob: Job? = null
    internal var resultDeferred: CompletableDeferred<ScanResult>? = null
    private var reportedDeferred: CompletableDeferred<ScanResult>? = null
    fun isScanInProgress(): Boolean = scanJob != null
    /**
     * With no replay, a caller that joins a running scan sees only progress emitted after its
     * collector starts. The buffer lets emit continue while collectors lag, until 64 items are
     * pending.
     */
    internal val internalProgressFlow = MutableSharedFlow<ScanProgress>(
        replay = 0,
        extraBufferCapacity = 64
    )

    suspend fun scanAndWaitForResult(
        mode: ScanMode,
        type: ScanResultType,
        onProgress: suspend (ScanProgress) -> Unit,
    ): ScanResult = coroutineScope {
        // The collector subscribes before the scan can start, so no early progress is lost.
        val forwardingJob = launch(start = CoroutineStart.UNDISPATCHED) {
            internalProgressFlow.collect { progress ->
                onProgress(progress)
            }
        }

        // The lock makes the start-or-join check and the creation of the deferred and job one
        // step, so concurrent callers start at most one scan.
        val scanDeferred = mutex.withLock {
            // Start a new scan unless one is running; otherwise join the running one
            if (scanJob == null || resultDeferred?.isCompleted == true) {
                resultDeferred = CompletableDeferred()

                scanRepository.onScanStarted(type)

                // The scope is not the caller's, so cancelling one waiting caller does not stop
                // the scan for the others.
                // Completes resultDeferred with the result, a cancelled result or the error, then
                // clears the job. It starts only once scanJob is set, so a scan that ends at once
                // cannot be cleared before it is recorded.
                scanJob = CoroutineScope(appDispatchers.default()).launch(start = CoroutineStart.LAZY) {
                    runScanDeferred(mode, type)
                }
            }
            resultDeferred!!.also { scanJob?.start() }
        }

        try {
            val result = scanDeferred.await()
            AvLogger.logD("CyvoRioAntivirusSdk", "result of a scan = ${result}")
            // Only the first waiting caller reports and saves the result, so a joined scan is
            // reported and saved once.
            val firstToReport = mutex.withLock {
                (reportedDeferred !== scanDeferred).also { reportedDeferred = scanDeferred }
            }
            if (firstToReport) {
                scanResultRepository.onScanEnded(result)
                persistScanResultIfSuccess(result)
            }
            result
        } finally {
            // NonCancellable lets the forwarder be stopped and joined even when the caller was
            // cancelled.
            withContext(NonCancellable) {
                forwardingJob.cancelAndJoin()
            }
        }
    }
    internal fun resetScan(){
        AvLogger.logV(tag, "reset scan")
        scanJob = null
        resultDeferred = null
    }

    suspend fun cancelScan() {
        AvLogger.logV(tag, "cancel scan called")
        if (isScanInProgress()) {
            AvLogger.logV(tag, "cancel scan")
            scanJob?.cancelAndJoin()
            // Returns only after resultDeferred is completed, so cancelScan suspends until a
            // result is set.
            resultDeferred?.await()
        }
    }

    abstract suspend fun scanEntries(
        mode: ScanMode,
        type: ScanResultType,
        onProgress: suspend (ScanProgress) -> Unit
    ): ScanResult

    abstract suspend fun onScanCancelledResult(): ScanResult

    private suspend fun persistScanResultIfSuccess(result: ScanResult) {
        if (result is ScanResult.Success) {
            scanResultRepository.saveScanResult(result)
        }
    }

    companion object {
        private const val TAG = "OngoingScan"
    }
}
