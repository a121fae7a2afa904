package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when the scanner can't be made ready for a scan.
 */
open class ScanInitialisationException(
    message: String,
    cause: Throwable? = null,
) : ScanException(message, cause)
