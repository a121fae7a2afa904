package com.cyvorio.pwendpointsdk.contract

/**
 * Base of the errors raised by the scan calls.
 */
open class ScanException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
