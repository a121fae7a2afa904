package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when the activation server refuses or fails the device activation.
 */
class DeviceActivationFailedException(
    message: String,
    cause: Throwable? = null,
) : DeviceActivationException(message, cause)
