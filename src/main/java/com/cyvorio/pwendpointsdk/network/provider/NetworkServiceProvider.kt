package com.cyvorio.pwendpointsdk.network.provider

import com.cyvorio.pwendpointsdk.network.AvCredProviderService
import com.cyvorio.pwendpointsdk.network.ScanService
import com.cyvorio.pwendpointsdk.network.SignaturesDatabaseService
import com.cyvorio.pwendpointsdk.network.SignaturesIncrementService
import com.cyvorio.pwendpointsdk.network.SignaturesVersionService
import com.cyvorio.pwendpointsdk.network_core.Environment
import com.cyvorio.pwendpointsdk.network_core.RetrofitProvider
import com.cyvorio.pwendpointsdk.security.ConfigurationPrefs
import okhttp3.OkHttpClient

/**
 * Gives the Retrofit services of the antivirus backend. The environment (DEV while test mode is
 * on, PROD otherwise) is chosen on every call, so a change of test mode applies to the next call.
 *
 * @property retrofitProvider Builds (and keeps) the Retrofit instances
 * @property authorisedClient Sends the access token and refreshes it on a 401
 * @property unauthorisedClient Sends no token; used for device activation and its refresh, which
 * the authorised client's refresh itself calls
 * @property configurationPrefs Holds the test-mode flag
 */
internal class NetworkServiceProvider(
    private val retrofitProvider: RetrofitProvider,
    private val authorisedClient: OkHttpClient,
    private val unauthorisedClient: OkHttpClient,
    private val configurationPrefs: ConfigurationPrefs,
) {
    private fun environment(): Environment =
        if (configurationPrefs.isTestModeEnabled()) Environment.DEV else Environment.PROD

    /**
     * RetrofitProvider keeps one Retrofit per base URL and client, but create still returns a new
     * service proxy on every call.
     */
    private inline fun <reified T> create(client: OkHttpClient): T =
        retrofitProvider.baseService(environment().backendBaseUrl, client).create(T::class.java)

    /**
     * Unauthorised, since activation and its refresh must work with no access token or an expired
     * one.
     */
    fun getAvCredProviderService(): AvCredProviderService = create(unauthorisedClient)

    fun getScanService(): ScanService = create(authorisedClient)

    fun getSignaturesIncrementService(): SignaturesIncrementService = create(authorisedClient)

    /**
     * A getter rather than a stored value, so each read picks up the environment in force at that
     * moment.
     */
    val signaturesVersionService: SignaturesVersionService
        get() = create(authorisedClient)

    val signaturesDatabaseService: SignaturesDatabaseService
        get() = create(authorisedClient)
}
