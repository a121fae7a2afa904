package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when username or password is incorrect.
 */
class InvalidCredentialsException(
    message: String = "Invalid username or password",
    cause: Throwable? = null
) : AuthenticationException(message, cause)
