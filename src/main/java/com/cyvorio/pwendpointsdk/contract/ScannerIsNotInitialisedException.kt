package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when a call needs the SDK to be initialised first.
 */
class ScannerIsNotInitialisedException :
    ScanInitialisationException("Scanner is not initialised. Call initialiseSdk first")
