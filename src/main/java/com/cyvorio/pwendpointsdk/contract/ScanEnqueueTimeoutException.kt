/*
 * Defines the exception for timing out while enqueueing a scan.
 */
package com.cyvorio.pwendpointsdk.contract

class ScanEnqueueTimeoutException(
    message: String = "Timeout while enqueueing scan, too many pending requests.",
    cause: Throwable? = null,
) : Exception(message, cause)
