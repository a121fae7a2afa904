package com.cyvorio.pwendpointsdk.signatures

import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.SignatureUpdateListener
import com.cyvorio.pwendpointsdk.contract.SignaturesInitialisationState
import com.cyvorio.pwendpointsdk.contract.SignaturesUpdateException
import kotlinx.coroutines.flow.StateFlow

/**
 * Coordinates signature updates and reports whether signatures are ready for scanning.
 */
public interface SignaturesSynchronizer {

    /**
     * Indicates whether a signature update is currently in progress.
     */
    public val isUpdateInProgress: Boolean

    /**
     * Requests an update of the signatures.
     */
    public suspend fun requestUpdateSignatures(forceUpdate: Boolean = false)

    /**
     * Waits until signatures are ready for the given scan mode.
     */
    @Throws(SignaturesUpdateException::class)
    public suspend fun awaitSignaturesReady(mode: ScanMode = ScanMode.DEFAULT, forceUpdate: Boolean = false)

    /**
     * Registers the listener that receives signature update events.
     */
    public fun setUpdateListener(listener: SignatureUpdateListener)

    /**
     * Cancels any ongoing signature update process.
     */
    public fun cancelUpdateSignatures()

    /**
     * Observable initialisation state of the signatures, readable without suspending.
     */
    public val signaturesInitialisationState: StateFlow<SignaturesInitialisationState>

    public companion object {

        // Version threshold used when deciding whether to reload the full zip instead of updating.
        public const val SIGNATURES_ZIP_RELOAD_VERSION_THRESHOLD = 30
    }
}
