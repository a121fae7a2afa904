package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when a signatures update is cancelled.
 */
class SignatureUpdateIsCancelledException :
    SignaturesUpdateException("Signatures update is cancelled")
