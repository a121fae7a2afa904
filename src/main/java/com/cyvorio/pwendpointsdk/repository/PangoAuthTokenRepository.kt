/*
 * Keeps a user's sign-in state for the auth service, storing tokens in AuthTokenStorage and
 * building the service from a configuration that is set once. configure must run before signIn,
 * performRefresh or signOut reach the network, since getAuthService throws otherwise. reset clears
 * both the configuration and the stored tokens, after which configure may be called again.
 * userStatus is derived on each read from the configuration and the storage. Successful sign-in
 * and refresh both store the access and refresh tokens from the response.
 */
package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.contract.PangoAuthConfiguration
import com.cyvorio.pwendpointsdk.contract.PangoAuthUserStatus
import com.cyvorio.pwendpointsdk.contract.UserNotSignedInException
import com.cyvorio.pwendpointsdk.di.ServiceLocator
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.network_core.AuthTokenStorage
import com.cyvorio.pwendpointsdk.pangoauth.AuthService
import com.cyvorio.pwendpointsdk.pangoauth.PangoAuthRepository
import com.cyvorio.pwendpointsdk.pangoauth.pojo.RefreshRequest
import com.cyvorio.pwendpointsdk.pangoauth.pojo.SignInRequest
import com.cyvorio.pwendpointsdk.pangoauth.pojo.SignOutRequest
import com.cyvorio.pwendpointsdk.util.AppDispatchers

/**
 * Repository for managing authentication tokens via the auth service.
 * Provides methods for sign-in, sign-out, token retrieval, and token refresh.
 */
internal class PangoAuthTokenRepository(
    private val authTokenStorage: AuthTokenStorage,
    appDispatchers: AppDispatchers
) : BaseAuthTokenRepository(appDispatchers), PangoAuthRepository {

    /**
     * Null means unconfigured; it is set only by configure and cleared only by reset, and it
     * drives isConfigured and the NOT_CONFIGURED status.
     */
    private var configuration : PangoAuthConfiguration? = null

    /**
     * A second call without reset in between throws IllegalStateException.
     */
    fun configure(configuration: PangoAuthConfiguration) {
        if (this.configuration != null) {
            throw IllegalStateException("already initialised!")
        }

        this.configuration = configuration
    }

    private fun getAuthService(): AuthService {
        // Because the check happens here rather than at construction, any network call made before
        // configure fails with IllegalStateException.
        val config = configuration ?: throw IllegalStateException("#initializeSdk with pangoAuthConfiguration must be called!")
        return ServiceLocator.buildPangoAuthService(config)
    }

    override fun reset() {
        configuration = null
        authTokenStorage.clearTokens()
    }

    override suspend fun ensureActivated() {
        // Checks only the locally stored tokens and makes no network call.
        if (!isAuthenticated()) {
            throw UserNotSignedInException()
        }
    }

    override fun isAuthenticated(): Boolean  = authTokenStorage.isAuthenticated()

    override fun isConfigured(): Boolean = configuration != null

    /**
     * Unlike getAccessToken, this never returns null, because a missing token becomes
     * UserNotSignedInException.
     */
    override fun getToken(): String = getAccessToken() ?: throw UserNotSignedInException()

    override suspend fun performRefresh(): String {
        AvLogger.logI("authentication", "refresh token attempt via Pango Auth")
        // userStatus is NOT_CONFIGURED when configure was never called, so in that case this
        // throws UserNotSignedInException before getAuthService is reached.
        if (userStatus != PangoAuthUserStatus.SIGNED_IN) {
            AvLogger.logE("authentication", "User is not signed in")
            throw UserNotSignedInException()
        }

        val refreshToken = authTokenStorage.getRefreshToken()
            ?: throw UserNotSignedInException("Refresh token is missing")

        val request = RefreshRequest(refreshToken = refreshToken)
        val response = getAuthService().refreshToken(request)
        // Both tokens are replaced from the response, and if refreshToken throws, the stored
        // tokens stay unchanged.
        authTokenStorage.storeAccessToken(response.accessToken)
        authTokenStorage.storeRefreshToken(response.refreshToken)

        AvLogger.logI("authentication", "Token refreshed successfully via Pango Auth")
        return response.accessToken
    }

    override suspend fun signIn(username: String, password: String) {
        val request = SignInRequest(username = username, password = password)
        val response = getAuthService().signIn(request)

        authTokenStorage.storeAccessToken(response.accessToken)
        authTokenStorage.storeRefreshToken(response.refreshToken)

        AvLogger.logI("authentication", "User signed in successfully")
    }

    override suspend fun signOut() {
        try {
            // With no stored refresh token the remote call is skipped, and only the local clear in
            // finally runs.
            val refreshToken = authTokenStorage.getRefreshToken()
            if (refreshToken != null) {
                val request = SignOutRequest(refreshToken = refreshToken)
                getAuthService().signOut(request)
            }
        } finally {
            // Always clear tokens locally even if remote sign-out fails
            authTokenStorage.clearTokens()
            AvLogger.logI("authentication", "User signed out")
        }
    }

    /**
     * Configuration is checked first, so stored tokens still yield NOT_CONFIGURED while
     * configuration is null.
     */
    override val userStatus: PangoAuthUserStatus
        get() = when {
            configuration == null -> PangoAuthUserStatus.NOT_CONFIGURED
            authTokenStorage.isAuthenticated() -> PangoAuthUserStatus.SIGNED_IN
            else -> PangoAuthUserStatus.SIGNED_OUT
        }

    override fun getAccessToken(): String? = authTokenStorage.getAccessToken()

}
