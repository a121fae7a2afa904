package com.cyvorio.pwendpointsdk.contract

/**
 * Thrown when the authentication server responds with an error.
 */
class AuthServerException(
    val httpCode: Int,
    message: String = "Authentication server error (HTTP $httpCode)",
    cause: Throwable? = null,
) : AuthenticationException(message, cause)
