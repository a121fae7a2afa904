package com.cyvorio.pwendpointsdk.repository

import com.cyvorio.pwendpointsdk.contract.CompanyLicenseNotProvidedException
import com.cyvorio.pwendpointsdk.contract.DeviceActivationException
import com.cyvorio.pwendpointsdk.contract.DeviceActivationFailedException
import com.cyvorio.pwendpointsdk.contract.ScannerIsNotInitialisedException
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.network.pojo.auth.DeviceActivationRequest
import com.cyvorio.pwendpointsdk.network.pojo.auth.RefreshTokenRequest
import com.cyvorio.pwendpointsdk.network.provider.NetworkServiceProvider
import com.cyvorio.pwendpointsdk.provider.DeviceInfoSource
import com.cyvorio.pwendpointsdk.security.EncryptedAuthTokenStorage
import com.cyvorio.pwendpointsdk.util.AppDispatchers

import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Handles one-time device activation with company license
 */
@Suppress("TooGenericExceptionCaught")
internal class DeviceActivator(
    appDispatchers: AppDispatchers,
    private val deviceInfoSource: DeviceInfoSource,
    private val networkServiceProvider: NetworkServiceProvider,
    private val authTokenStorage: EncryptedAuthTokenStorage,
) {
    companion object {
        private const val TAG = "DeviceActivator"
    }

    /**
     * SupervisorJob keeps one failed activation from cancelling the scope, so a later request can
     * launch a new job on the same scope.
     */
    private val scope = CoroutineScope(appDispatchers.io() + SupervisorJob())

    // Will be injected or set during initialization
    lateinit var companyLicense: String

    /**
     * Calling this again replaces the license; any tokens already stored stay in place and are not
     * reissued.
     */
    fun installCompanyLicense(companyLicense: String) {
        this.companyLicense = companyLicense
    }

    private fun getToken(): String {
        // Throws ScannerIsNotInitialisedException when no access token is stored, for example if
        // activation stored nothing.
        if (authTokenStorage.getAccessToken() != null) {
            return authTokenStorage.getAccessToken()!!
        } else {
            throw ScannerIsNotInitialisedException()
        }
    }

    suspend fun refreshActivation(): String {
        AvLogger.logI("authentication", "refresh token attempt via company license auth")
        val refreshToken = authTokenStorage.getRefreshToken()
        // With no refresh token, a full activation runs and stores both tokens, and the access
        // token is read back afterwards.
        if (refreshToken == null) {
            // refresh token missing, request activation
            activateDevice()
        } else {
            // refresh token was already requested, only need to refresh auth token
            val response =
                networkServiceProvider
                    .getAvCredProviderService()
                    .refreshToken(RefreshTokenRequest(refreshToken))

            // Only the access token is replaced here; the stored refresh token is kept for the
            // next refresh.
            authTokenStorage.storeAccessToken(response.token)
            AvLogger.logI("authentication", "got new auth token")
            return response.token
        }

        return getToken()
    }

    private val mutex = Mutex()

    // Keep track of an active activation job to join on it
    private var currentActivationJob: Deferred<Unit>? = null

    /**
     * Request device activation if it's not already started or completed.
     * If activation is in progress, returns immediately.
     */
    suspend fun requestActivateDevice() =
        mutex.withLock {
            AvLogger.logD(TAG, "requestActivateDevice")
            // A job that is still active is reused rather than duplicated, so concurrent callers
            // share one activation request.
            if (currentActivationJob?.isActive == true) {
                AvLogger.logD(TAG, "activation job is already in progress")
                return@withLock
            }
            // This check happens under the mutex, after the active-job check, so a job that
            // finished between callers is not started twice.
            if (authTokenStorage.isAuthenticated()) {
                AvLogger.logD(TAG, "device is already activated")
                return@withLock
            }

            AvLogger.logD(TAG, "launch device activation job")
            // The job runs in the class scope rather than the caller's, so cancelling one waiting
            // caller does not cancel the activation itself.
            currentActivationJob =
                scope.async {
                    try {
                        activateDevice()
                        AvLogger.logD(TAG, "device activation completed successfully")
                    } catch (e: CancellationException) {
                        AvLogger.logW(TAG, "device activation job is cancelled")
                        throw e
                    } catch (e: UnknownHostException) {
                        val exception = DeviceActivationFailedException("Device activation failed, unknown host")
                        AvLogger.logW(TAG, "Device activation failed", exception)
                        throw exception
                    } catch (e: Exception) {
                        // DeviceActivationException subtypes pass through as they are; any other
                        // failure is wrapped so callers see a single exception type.
                        val activationException =
                            when (e) {
                                is DeviceActivationException -> e
                                else ->
                                    DeviceActivationFailedException(
                                        "Device activation failed",
                                        e,
                                    )
                            }
                        AvLogger.logW(TAG, "Device activation failed", activationException)
                        throw activationException
                    }
                }
        }

    /**
     * Ensure device is activated before making requests that require authentication.
     * If activation is in progress, joins on that job instead of starting a new one.
     * Thread-safe through deferred and mutex synchronization.
     * @throws DeviceActivationException if activation fails
     */
    @Throws(DeviceActivationException::class)
    suspend fun ensureDeviceActivated() {
        AvLogger.logD(TAG, "ensureDeviceActivated")
        // Fails fast with CompanyLicenseNotProvidedException before any job is launched.
        assertCompanyLicenseProvided()

        awaitDeviceActivated()
    }

    /**
     * Performs device activation and stores activation info securely
     */
    private suspend fun activateDevice() {
        // Checked again here because refreshActivation can reach this path without going through
        // ensureDeviceActivated.
        assertCompanyLicenseProvided()
        val response =
            networkServiceProvider.getAvCredProviderService().activateDevice(
                DeviceActivationRequest(
                    companyLicense = companyLicense,
                    deviceData = deviceInfoSource.getDeviceInfo(),
                    clientSha256 = deviceInfoSource.getAppSha256(),
                ),
            )

        authTokenStorage.storeAccessToken(response.jwt)
        // The device license returned by activation is stored as the refresh token that
        // refreshActivation later sends.
        authTokenStorage.storeRefreshToken(response.deviceLicense)

        AvLogger.logI("authentication", "Device activated, got new auth token")
    }

    @Throws(CompanyLicenseNotProvidedException::class)
    fun assertCompanyLicenseProvided() {
        if (!::companyLicense.isInitialized) {
            throw CompanyLicenseNotProvidedException()
        }
    }

    /**
     * Wait for device activation to complete.
     * If activation hasn't started, starts it and waits for completion.
     * If activation is in progress, waits for that specific job to complete.
     *
     * @throws DeviceActivationException if activation fails
     */
    @Throws(DeviceActivationException::class)
    private suspend fun awaitDeviceActivated() {
        AvLogger.logD(TAG, "awaitDeviceActivated")
        // If already activated, return immediately
        if (authTokenStorage.isAuthenticated()) {
            AvLogger.logD(TAG, "device is already activated, no action needed")
            return
        }

        // After this returns, currentActivationJob is either the job just launched or the one
        // already running.
        requestActivateDevice()

        // Join on the activation job if available
        AvLogger.logD(TAG, "join current activation job")
        // await rethrows the job's failure, so every caller waiting on the same job receives the
        // same exception.
        currentActivationJob?.await()
        AvLogger.logD(TAG, "device activation job completed")

        // Verify activation completed successfully
        if (!authTokenStorage.isAuthenticated()) {
            throw DeviceActivationFailedException("Device activation completed but token not found")
        }
    }
}
