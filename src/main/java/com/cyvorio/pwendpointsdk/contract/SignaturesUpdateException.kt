package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when the signatures database can't be downloaded or updated.
 */
open class SignaturesUpdateException(
    message: String,
    cause: Throwable? = null,
) : ScanInitialisationException(message, cause)
