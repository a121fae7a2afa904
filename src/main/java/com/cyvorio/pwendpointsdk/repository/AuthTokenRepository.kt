package com.cyvorio.pwendpointsdk.repository

/**
 * Gives the access token of the SDK's authorised calls, whichever way the SDK was initialised.
 */
internal interface AuthTokenRepository {
    /**
     * Returns when the SDK holds a token for its authorised calls; throws when it cannot get one
     * (not signed in, device not activated).
     */
    suspend fun ensureActivated()

    /**
     * Non-suspending, as it is called from an HTTP interceptor. Throws when no token is held.
     */
    fun getToken(): String

    /**
     * Gets a new access token from the server and stores it.
     */
    suspend fun refreshToken(): String?
}
