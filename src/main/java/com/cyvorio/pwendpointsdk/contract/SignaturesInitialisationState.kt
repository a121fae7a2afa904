package com.cyvorio.pwendpointsdk.contract

/** Signatures initialisation states. */
sealed class SignaturesInitialisationState {
    /** Signatures init not started */
    data object NotInitialized : SignaturesInitialisationState()

    /** Signatures engine initialised */
    data object Initialised : SignaturesInitialisationState()

    /** Signatures are already loaded */
    data class Ready(val version: SignaturesVersion) : SignaturesInitialisationState()

    /** Signatures init failed, some error occurred */
    data class Error(val error: Throwable) : SignaturesInitialisationState()

    /** Signatures init in progress */
    data class InProgress(val progress: Double) : SignaturesInitialisationState()
}
