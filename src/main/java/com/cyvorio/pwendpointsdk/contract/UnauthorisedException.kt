package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when a request is not authorised.
 */
open class UnauthorisedException(
    message: String = "Request is not authorised. Check credentials",
    cause: Throwable? = null,
) : AuthenticationException(message, cause)
