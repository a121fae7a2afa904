package com.cyvorio.pwendpointsdk.network_core.interceptors

import com.cyvorio.pwendpointsdk.network_core.Header
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the current access token from [tokenProvider] as a bearer token on every request.
 */
class AuthInterceptor(private val tokenProvider: () -> String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // OkHttp hands only IOExceptions back to the caller of an asynchronous call (any other
        // exception escapes on its dispatcher thread), so a missing token travels as the cause.
        val token = try {
            // Read for every request, so a token stored by a refresh is used by the next call.
            tokenProvider()
        } catch (e: Exception) {
            throw IOException("No access token to send", e)
        }
        val request = chain.request().newBuilder()
            .header(Header.AUTHORIZATION.key, bearer(token))
            .build()
        return chain.proceed(request)
    }

    internal companion object {
        /**
         * Example: token "abc" gives "Bearer abc"; AvAuthenticator compares this exact form to
         * tell whether the stored token was the one sent.
         */
        fun bearer(token: String) = "Bearer $token"
    }
}
