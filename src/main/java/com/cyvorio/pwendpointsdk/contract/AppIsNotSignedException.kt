package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when trying to scan not signed app
 *
 * @param packageName package name of the problematic app
 */
class AppIsNotSignedException(packageName: String) :
    DeviceActivationException(
        "The app $packageName is NOT signed, can't retrieve SHA-256."
    )
