package com.cyvorio.pwendpointsdk.pangoauth

import android.util.Base64

import com.cyvorio.pwendpointsdk.contract.PangoAuthConfiguration
import com.cyvorio.pwendpointsdk.network_core.Environment
import com.cyvorio.pwendpointsdk.network_core.Header
import com.cyvorio.pwendpointsdk.network_core.buildWithLogging
import com.cyvorio.pwendpointsdk.network_core.RetrofitProvider
import com.cyvorio.pwendpointsdk.network_core.interceptors.HeaderInterceptor

import kotlin.text.Charsets

import okhttp3.Dispatcher
import okhttp3.Headers
import okhttp3.OkHttpClient

/**
 * Provides Retrofit-based authentication services.
 *
 * This service creates HTTP clients configured for a given environment
 * and provides access to the AuthService interface for making authentication API calls.
 *
 * @property configuration The PangoAuth configuration containing API keys and project details
 * @property retrofitProvider Provider for creating base Retrofit configurations
 */
@SuppressWarnings("detekt.UndocumentedPublicFunction")
class PangoAuthService(
    private val configuration: PangoAuthConfiguration,
    private val retrofitProvider: RetrofitProvider,
) {
    /**
     * Creates an AuthService instance configured for the specified environment.
     *
     * @param environment The target environment
     * @return A Retrofit AuthService instance configured with appropriate base URL and headers
     */
    fun getPangoAuthService(environment: Environment): AuthService =
        retrofitProvider.baseService(environment.pangoAuthBaseUrl, getHttpClient()).create(AuthService::class.java)

    /**
     * Creates an HTTP client with PangoAuth-specific headers and configuration.
     *
     * @return A configured HTTP client for authentication requests
     */
    private fun getHttpClient(): OkHttpClient = retrofitProvider.baseOkHttpClient
        .newBuilder()
        .dispatcher(Dispatcher())
        .addInterceptor(HeaderInterceptor(getPangoAuthHeaders(configuration)))
        .buildWithLogging()

    /**
     * Creates Base64-encoded authentication headers for PangoAuth API requests.
     *
     * @param configuration The PangoAuth configuration containing API key and project info
     * @return Headers containing authorization and project information
     */
    private fun getPangoAuthHeaders(configuration: PangoAuthConfiguration): Headers {
        // NO_WRAP keeps the encoded key on one line; a line break inside a header value makes
        // OkHttp reject the header.
        val encodedApiKey = Base64.encodeToString(
            configuration.apiKey.toByteArray(charset = Charsets.UTF_8),
            Base64.NO_WRAP
        )
        // Headers are built once per client from the configuration, so a changed API key or
        // product name takes effect only in a newly created service.
        val headerBuilder = Headers.Builder()
            .add(Header.AUTHORIZATION.key, "Basic $encodedApiKey")
            .add(Header.PROJECT.key, configuration.productName)
        // HeaderInterceptor attaches these headers to every request, including sign in, refresh
        // and sign out.
        return headerBuilder.build()
    }
}
