package com.cyvorio.pwendpointsdk

// Cancels the native scan token once the surrounding job completes
internal class ScanTokenCanceller(private val token: SignatureLib.ScanToken) : (Throwable?) -> Unit {
    /**
     * Runs on every completion, normal, failed or cancelled, so the token is always cancelled.
     */
    override fun invoke(throwable: Throwable?) {
        token.cancel()
    }
}
