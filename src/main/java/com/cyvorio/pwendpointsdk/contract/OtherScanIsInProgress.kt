package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when a call can't run while a scan is in progress.
 */
class OtherScanIsInProgress :
    ScanException("Other scan is in progress")
