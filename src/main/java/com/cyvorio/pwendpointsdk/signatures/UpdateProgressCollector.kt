/*
 * Receives signatures-update reports from a flow and turns each into an initialisation state set
 * on the synchronizer, with progress values passed unchanged into InProgress.
 */
package com.cyvorio.pwendpointsdk.signatures

import com.cyvorio.pwendpointsdk.contract.NoInternetConnectionException
import com.cyvorio.pwendpointsdk.contract.SignaturesInitialisationState

import kotlinx.coroutines.flow.FlowCollector

internal class UpdateProgressCollector(
    private val manager: SignaturesUpdateSynchronizer
) : FlowCollector<SignaturesUpdateProgress> {
    override suspend fun emit(value: SignaturesUpdateProgress) {
        // The when covers every subclass of the sealed class, so adding a new report kind requires
        // a new branch here.
        when (value) {
            is SignaturesUpdateProgress.Progress -> manager.setUpdateState(
                SignaturesInitialisationState.InProgress(value.value)
            )

            // A paused update is reported as a missing internet connection
            is SignaturesUpdateProgress.Paused -> manager.setUpdateState(
                SignaturesInitialisationState.Error(
                    NoInternetConnectionException()
                )
            )
        }
    }
}
