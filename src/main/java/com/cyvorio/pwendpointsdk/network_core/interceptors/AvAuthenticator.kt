package com.cyvorio.pwendpointsdk.network_core.interceptors

import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.network_core.AuthTokenStorage
import com.cyvorio.pwendpointsdk.network_core.Header
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Answers a 401 on an authorised call: the token is refreshed once with [refresh] and the call is
 * retried with the new token. A 401 on the retried call goes back to the caller.
 *
 * When the refresh is refused, the stored tokens are no good any more and are cleared, so the
 * next call asks to sign in (or activate) again. A refresh that fails for want of a network
 * leaves the tokens in place and fails the call with that error.
 *
 * @property storage Where the current tokens are kept
 * @property refresh Gets a new access token from the server
 */
class AvAuthenticator(
    private val storage: AuthTokenStorage,
    private val refresh: suspend () -> String?,
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // OkHttp links a retried call's reply to the earlier one through priorResponse, so a
        // non-null value means a refresh was already tried.
        if (response.priorResponse != null) {
            AvLogger.logW(TAG, "retried call is still unauthorised")
            return null
        }
        val sentAuthorization = response.request.header(Header.AUTHORIZATION.key)
        // One refresh at a time: a call that failed with a token that another call has meanwhile
        // replaced is retried with the stored one.
        val token = synchronized(this) {
            val stored = storage.getAccessToken()
            // A missing stored token, or one equal to the token sent, means no other call has
            // refreshed it, so this call refreshes.
            if (stored != null && AuthInterceptor.bearer(stored) != sentAuthorization) {
                stored
            } else {
                refreshOrClear()
            }
        } ?: return null
        return response.request.newBuilder()
            .header(Header.AUTHORIZATION.key, AuthInterceptor.bearer(token))
            .build()
    }

    private fun refreshOrClear(): String? {
        val token = try {
            // runBlocking holds the OkHttp thread and the lock on this during the refresh, so
            // other 401s wait for its result.
            runBlocking { refresh() }
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            AvLogger.logW(TAG, "token refresh refused", e)
            null
        }
        // A null result from refresh is treated like a refusal and clears the tokens.
        if (token == null) {
            storage.clearTokens()
        }
        return token
    }

    private companion object {
        const val TAG = "AvAuthenticator"
    }
}
