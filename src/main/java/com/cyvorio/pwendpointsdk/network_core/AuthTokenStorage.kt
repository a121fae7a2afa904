package com.cyvorio.pwendpointsdk.network_core

/**
 * Keeps the access and refresh tokens of the signed in user or activated device.
 */
interface AuthTokenStorage {
    fun storeAccessToken(token: String)

    fun storeRefreshToken(token: String)

    /**
     * Returns null when no access token is stored.
     */
    fun getAccessToken(): String?

    /**
     * Returns null when no refresh token is stored.
     */
    fun getRefreshToken(): String?

    fun isAuthenticated(): Boolean

    /**
     * AvAuthenticator calls this when a refresh is refused, so later calls must sign in or
     * activate again.
     */
    fun clearTokens()
}
