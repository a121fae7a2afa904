/*
 * Defines an IOException for lost connectivity, carrying a fixed message and an optional cause.
 */
package com.cyvorio.pwendpointsdk.contract

import java.io.IOException

/**
 * Thrown when application can not connect to Internet.
 */
class NoInternetConnectionException : IOException {

    constructor() : super("No Internet connection")

    constructor(cause: Throwable) : super("No Internet connection", cause)

    /**
     * Equal whenever the causes are equal, so two cause-less instances match.
     */
    override fun equals(other: Any?): Boolean = when (other) {
        is NoInternetConnectionException -> other.cause == this.cause
        else -> false
    }

    /**
     * A constant hash keeps equal instances hashing alike.
     */
    override fun hashCode() = 0
}
