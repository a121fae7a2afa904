package com.cyvorio.pwendpointsdk.contract

/**
 * Base of the errors raised while signing in or authorising the SDK's calls.
 */
open class AuthenticationException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
