/*
 * Forwards ensureActivated, getToken and refreshToken to the repository chosen by the last
 * configure call. With none chosen, or after reset, each of them throws
 * ScannerIsNotInitialisedException. The switch is made before the chosen repository is configured,
 * so the old repository is reset before the new one takes its configuration.
 */
package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.contract.PangoAuthConfiguration
import com.cyvorio.pwendpointsdk.contract.ScannerIsNotInitialisedException
import com.cyvorio.pwendpointsdk.util.AppDispatchers

/**
 * The token repository of the way the SDK was initialised: a company license or Pango auth.
 * Switching from one to the other resets the one left.
 */
internal class SwitchAuthTokenRepository(
    private val companyLicenseAuthTokenRepository: CompanyLicenseAuthTokenRepository,
    private val pangoAuthTokenRepository: PangoAuthTokenRepository,
    @Suppress("unused") private val appDispatchers: AppDispatchers,
) : AuthTokenRepository {

    /**
     * Volatile so that a configure made on one thread is seen by getToken, which the HTTP
     * interceptor calls from network threads.
     */
    @Volatile
    private var current: BaseAuthTokenRepository? = null

    fun configure(companyLicense: String) {
        switchTo(companyLicenseAuthTokenRepository)
        companyLicenseAuthTokenRepository.configure(companyLicense)
    }

    fun configure(configuration: PangoAuthConfiguration) {
        switchTo(pangoAuthTokenRepository)
        pangoAuthTokenRepository.configure(configuration)
    }

    fun reset() {
        companyLicenseAuthTokenRepository.reset()
        pangoAuthTokenRepository.reset()
        current = null
    }

    private fun switchTo(repository: BaseAuthTokenRepository) {
        // Configuring the same way again skips the reset, so a second configure of that way does
        // not clear its tokens here.
        current?.takeIf { it !== repository }?.reset()
        current = repository
    }

    private fun requireCurrent(): BaseAuthTokenRepository = current ?: throw ScannerIsNotInitialisedException()

    override suspend fun ensureActivated() = requireCurrent().ensureActivated()

    override fun getToken(): String = requireCurrent().getToken()

    override suspend fun refreshToken(): String? = requireCurrent().refreshToken()
}
