package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when a scan is started on the main thread.
 */
class ScanOnMainThreadException :
    ScanInitialisationException("Scans must not run on the main thread")
