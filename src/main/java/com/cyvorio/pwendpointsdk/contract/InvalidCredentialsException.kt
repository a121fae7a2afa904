package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when sign in attempt failed due to incorrect username/password.
 */
class InvalidCredentialsException(
    message: String = "Invalid username or password",
    cause: Throwable? = null,
) : UnauthorisedException(message, cause)
