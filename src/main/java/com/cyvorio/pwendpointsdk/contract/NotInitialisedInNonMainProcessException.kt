package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when no Android Context is available for the SDK in a non-main process.
 * PwSdkContextHolder.init(context) has to be called in that process.
 */
class NotInitialisedInNonMainProcessException(
    val pid: Int,
) : ScanInitialisationException(
    "Can not find a context. If you need the SDK to work in non-main process, pid = $pid, please call " +
            "PwSdkContextHolder.init(context)",
)
