/*
 * Gets tokens through a company license: configure hands the license to the device activator,
 * ensureActivated and performRefresh go to the activator, and tokens are read from and cleared in
 * the encrypted storage. The base class runs performRefresh one at a time on the IO dispatcher.
 */
package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.contract.ScannerIsNotInitialisedException
import com.cyvorio.pwendpointsdk.security.EncryptedAuthTokenStorage
import com.cyvorio.pwendpointsdk.util.AppDispatchers

/**
 * Tokens of a device activated with a company license.
 */
internal class CompanyLicenseAuthTokenRepository(
    private val authTokenStorage: EncryptedAuthTokenStorage,
    private val deviceActivator: DeviceActivator,
    appDispatchers: AppDispatchers,
) : BaseAuthTokenRepository(appDispatchers) {

    private var configured = false

    fun configure(companyLicense: String) {
        deviceActivator.installCompanyLicense(companyLicense)
        // Set only after installCompanyLicense returns, so an install that throws leaves
        // isConfigured false.
        configured = true
    }

    override fun reset() {
        configured = false
        authTokenStorage.clearTokens()
    }

    override suspend fun ensureActivated() = deviceActivator.ensureDeviceActivated()

    override fun isAuthenticated(): Boolean = authTokenStorage.isAuthenticated()

    override fun isConfigured(): Boolean = configured

    override fun getToken(): String = authTokenStorage.getAccessToken() ?: throw ScannerIsNotInitialisedException()

    override suspend fun performRefresh(): String = deviceActivator.refreshActivation()
}
