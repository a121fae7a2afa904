/*
 * Coordinates signature database updates so that only one runs at a time, and publishes every
 * stage both as a state flow value and to a single listener. requestUpdateSignatures works under a
 * mutex. It either skips when the last update falls inside the cache window, or starts an async
 * job that drives the repository's update flow through a progress collector and ends in Ready or
 * Error. awaitSignaturesReady calls it, awaits the job and turns the final state into a return or
 * a throw. It tolerates incremental-update and server-version failures unless the mode is MAX or
 * the update is forced. cancelUpdateSignatures cancels the stored job and the repository's
 * scheduled work.
 */
package com.cyvorio.pwendpointsdk.signatures

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.SignatureUpdateIsCancelledException
import com.cyvorio.pwendpointsdk.contract.SignatureUpdateListener
import com.cyvorio.pwendpointsdk.contract.SignaturesIncrementalUpdateException
import com.cyvorio.pwendpointsdk.contract.SignaturesInitialisationState
import com.cyvorio.pwendpointsdk.contract.SignaturesUpdateException
import com.cyvorio.pwendpointsdk.contract.UnableToGetServerVersionException
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.scanner.ScannerSharedPreferences
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import com.cyvorio.pwendpointsdk.util.Time
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SignaturesUpdateSynchronizer(
    private val preferences: ScannerSharedPreferences,
    private val signaturesRepository: SignaturesRepository,
    private val time: Time,
    appDispatchers: AppDispatchers
) : SignaturesSynchronizer {

    companion object {
        /**
         * Two hours, or 7,200,000 ms. An unforced request whose stored update date is closer to
         * now than this is answered with the local version instead of a new job.
         */
        internal val signatureCacheInterval = TimeUnit.HOURS.toMillis(2)
        private const val TAG = "SignaturesSynchronizer"
    }

    private val scope = CoroutineScope(appDispatchers.io() + SupervisorJob())
    private val mutex = Mutex()

    /**
     * Null before the first launch and after a cache skip; in both cases awaitSignaturesReady's
     * await does nothing and the when on the current state decides the outcome.
     */
    private var currentUpdateJob: Deferred<Unit>? = null
    /**
     * Starts as EMPTY so setUpdateState can always call it; setUpdateListener replaces it, and
     * only one listener is held.
     */
    private var updateListener: SignatureUpdateListener = SignatureUpdateListener.EMPTY

    override val signaturesInitialisationState
        get(): MutableStateFlow<SignaturesInitialisationState> = _signaturesInitialisationState

    private val _signaturesInitialisationState =
        MutableStateFlow<SignaturesInitialisationState>(SignaturesInitialisationState.NotInitialized)

    /**
     * Follows the published state, not the job, so it is false between launching a job and its
     * first InProgress value.
     */
    override val isUpdateInProgress: Boolean
        get() = _signaturesInitialisationState.value is SignaturesInitialisationState.InProgress

    /**
     * Sets the flow value first, then notifies the listener synchronously in the calling
     * coroutine; inside the update job the listener therefore runs on the io dispatcher.
     */
    internal fun setUpdateState(state: SignaturesInitialisationState) {
        _signaturesInitialisationState.value = state
        updateListener.onSignatureUpdateStateChange(state)
    }


    /**
     * State published just before a job is launched: Initialised when a database already exists,
     * otherwise NotInitialized.
     */
    private suspend fun getInitialState(): SignaturesInitialisationState {
        return if (signaturesRepository.signaturesDatabaseExists()) {
            SignaturesInitialisationState.Initialised
        } else {
            SignaturesInitialisationState.NotInitialized
        }
    }

    override suspend fun requestUpdateSignatures(forceUpdate: Boolean) {
        mutex.withLock {
            AvLogger.logD(TAG, "requestUpdateSignatures")
            // A second caller returns at once while a job is active; awaitSignaturesReady then
            // awaits that same stored job.
            if (currentUpdateJob?.isActive == true) {
                AvLogger.logD(TAG, "update job is already in progress")
                return
            }

            if (forceUpdate) {
                AvLogger.logD(TAG, "manual signatures update is requested")
            } else {
                val lastSignaturesUpdateDate = preferences.getSignaturesUpdateDate()

                // Example: updated 90 minutes ago gives 5,400,000 < 7,200,000, so the update is
                // skipped; updated 3 hours ago gives 10,800,000, so it proceeds. A stored date
                // later than now gives a negative difference and also skips.
                if ((time.currentDate.time - lastSignaturesUpdateDate.time) < signatureCacheInterval) {
                    AvLogger.logD(
                        TAG,
                        "Skip signatures update: already updated in the last 2 hours ($lastSignaturesUpdateDate)"
                    )
                    val localVersion = signaturesRepository.getLocalVersion()
                    setUpdateState(SignaturesInitialisationState.Ready(localVersion))
                    currentUpdateJob = null
                    return
                }
            }
            setUpdateState(getInitialState())

            AvLogger.logD(TAG, "launch signatures update job")
            // Runs in the supervisor scope, so a failed update does not cancel the scope or later
            // updates; the failure is rethrown only to whoever awaits this job. It starts only once
            // it is stored, so a cancelUpdateSignatures() after its first state change reaches it.
            currentUpdateJob = scope.async(start = CoroutineStart.LAZY) {
                try {
                    setUpdateState(SignaturesInitialisationState.InProgress(0.0))
                    signaturesRepository.ensureSignaturesUpToDate().collect(UpdateProgressCollector(this@SignaturesUpdateSynchronizer))
                    val localVersion = signaturesRepository.getLocalVersion()
                    setUpdateState(SignaturesInitialisationState.Ready(localVersion))
                } catch (e: CancellationException) {
                    AvLogger.logW(TAG, "signature update job is cancelled")
                    val cancelException = SignatureUpdateIsCancelledException()
                    setUpdateState(SignaturesInitialisationState.Error(cancelException))
                    throw cancelException
                } catch (e: Exception) {
                    AvLogger.logW(TAG, "Failed to update signatures", e)
                    // An exception that is already a SignaturesUpdateException keeps its own type,
                    // so the typed catch clauses in awaitSignaturesReady can still match it;
                    // anything else is wrapped.
                    val updateException = e as? SignaturesUpdateException
                        ?: SignaturesUpdateException("Failed to update signatures", e)
                    setUpdateState(SignaturesInitialisationState.Error(updateException))
                    throw updateException
                }
            }
            currentUpdateJob?.start()
        }
    }

    override suspend fun awaitSignaturesReady(
        mode: ScanMode,
        forceUpdate: Boolean
    ) {
        try {
            // if signatures database exists and mode is offline, skip signatures update
            if (mode == ScanMode.OFFLINE && signaturesRepository.signaturesDatabaseExists()) {
                AvLogger.logD(TAG, "Offline mode active, skipping signature updates.")
                signaturesRepository.awaitInitialised()
                return
            }
            AvLogger.logD(TAG, "awaitSignaturesReady")
            // otherwise update signatures and wait for them to be ready
            requestUpdateSignatures(forceUpdate)
            AvLogger.logD(TAG, "join current update job")
            // await rethrows a failed job's exception here, so the Error branch below mostly
            // matters when no job was awaited.
            currentUpdateJob?.await()
            AvLogger.logD(TAG, "state after update job: ${_signaturesInitialisationState.value}")
            when (val newState = _signaturesInitialisationState.value) {
                is SignaturesInitialisationState.Ready -> {
                    signaturesRepository.awaitInitialised()
                }

                is SignaturesInitialisationState.Error -> {
                    throw newState.error
                }

                else -> {
                    throw SignaturesUpdateException("Unexpected state after update: $newState")
                }
            }
        } catch (e: SignaturesIncrementalUpdateException) {
            when {
                mode == ScanMode.MAX -> throw e
                forceUpdate -> throw e
                else -> {
                    AvLogger.logW(
                        "CyvoRioAntivirusSdk",
                        "Failed to update signatures, but the viruses database is present. Skip",
                        e
                    )
                    signaturesRepository.awaitInitialised()
                }
            }
        } catch (e: UnableToGetServerVersionException) {
            when {
                mode == ScanMode.MAX -> throw e
                forceUpdate -> throw e
                else -> {
                    AvLogger.logW(
                        "CyvoRioAntivirusSdk",
                        "Failed to get a server version of the signatures database, but the viruses database is present. Skip",
                        e
                    )
                    signaturesRepository.awaitInitialised()
                }
            }
        }
    }


    override fun setUpdateListener(listener: SignatureUpdateListener) {
        updateListener = listener
    }

    /**
     * Does not take the mutex. Cancelling a running job sends it through its cancellation catch,
     * which publishes the Error state. Scheduled repository work is cancelled even when no job is
     * stored.
     */
    override fun cancelUpdateSignatures() {
        currentUpdateJob?.cancel()
        signaturesRepository.cancelAllScheduledWork()

    }

}
