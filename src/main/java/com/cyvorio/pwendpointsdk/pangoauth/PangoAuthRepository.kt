package com.cyvorio.pwendpointsdk.pangoauth

import com.cyvorio.pwendpointsdk.contract.AuthServerException
import com.cyvorio.pwendpointsdk.contract.PangoAuthUserStatus

/**
 * Manages authentication state and operations for the current user session.
 *
 * This repository handles user authentication including sign in, token refresh,
 * and sign out operations. It also provides access to the current user's
 * authentication status and tokens.
 */
@SuppressWarnings("detekt.UndocumentedPublicFunction", "detekt.UndocumentedPublicProperty")
interface PangoAuthRepository {
    /**
     * Failures surface as the converted domain exceptions rather than raw HTTP errors.
     */
    @Throws(AuthServerException::class)
    suspend fun signIn(username: String, password: String)
    suspend fun signOut()

    /**
     * Read synchronously, so it reflects the state after the last completed sign in, refresh or
     * sign out.
     */
    val userStatus: PangoAuthUserStatus

    /**
     * Returns null when no token is held.
     */
    fun getAccessToken(): String?

    suspend fun refreshToken(): String?
}
