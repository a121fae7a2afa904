/*
 * Callback that receives each SignaturesInitialisationState passed to it, with a shared no-op
 * instance for callers that need no notifications.
 */
package com.cyvorio.pwendpointsdk.contract

interface SignatureUpdateListener {

    fun onSignatureUpdateStateChange(state: SignaturesInitialisationState)

    companion object {
        // Shared instance that ignores every state it receives.
        val EMPTY = object: SignatureUpdateListener {
            override fun onSignatureUpdateStateChange(state: SignaturesInitialisationState) {
                //Nothing to do here
            }
        }
    }
}
