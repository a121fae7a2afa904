package com.cyvorio.pwendpointsdk.contract

/**
 * Base of the errors raised while activating the device with a company licence.
 */
open class DeviceActivationException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
