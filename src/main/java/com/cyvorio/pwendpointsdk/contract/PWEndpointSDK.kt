package com.cyvorio.pwendpointsdk.contract

import android.content.pm.ApplicationInfo
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.cyvorio.pwendpointsdk.CoreAntivirusSdk
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow

interface PWEndpointSDK {
    companion object {
        /**
         * Each call goes through CoreAntivirusSdk.provide(), and this interface shows no rule on
         * whether that returns one shared instance or a new one.
         */
        @AnyThread
        fun build(): PWEndpointSDK = CoreAntivirusSdk.provide()
    }

    /**
     * PW AntivirusSDK should be initialized through initialiseSdk() before starting to use SDK
     */
    @WorkerThread
    suspend fun initialiseSdk(companyLicense: String)

    /**
     * PW AntivirusSDK should be initialized through initialiseSdk() before starting to use SDK with Pango.
     */
    @AnyThread
    suspend fun initialiseSdk(configuration: PangoAuthConfiguration)

    /**
     * Authorize in PW AntivirusSDK using Pango account
     *
     * @param username Pango email which was used to sign up
     * @param password Pango password which was used to sign up
     */
    @WorkerThread
    @Throws(InvalidCredentialsException::class, AuthServerException::class, NoInternetConnectionException::class)
    suspend fun signIn(username: String, password: String)

    @WorkerThread
    suspend fun signOut()

    /**
     * Safe to call from any thread, unlike signIn and signOut, which are meant for worker threads.
     */
    @AnyThread
    fun getPangoAuthUserStatus(): PangoAuthUserStatus

    /**
     * Configure PW AntivirusSDK
     */
    fun configureSdk(scannerConfiguration: ScannerConfiguration)

    fun getInitialisationStatus(): SignaturesInitialisationState

    /*
     * PW AntivirusSDK produces events which are important to subscribe to.
     */
    fun getEventStream(): Flow<PWEndpointSdkEvent>

    /**
     * Scan progress is exposed both here and through the onProgress callbacks of the scan methods.
     */
    fun getScanProgress(): Flow<ScanProgress>

    /**
     * Register callback for signatures updates
     */
    fun setSignaturesUpdateListener(listener: SignatureUpdateListener)

    @WorkerThread
    suspend fun getSignaturesServerVersion(): SignaturesVersion

    suspend fun getSignaturesLocalVersion(): SignaturesVersion

    fun getScanResult(): Flow<ScanResult>

    @WorkerThread
    @Throws(ScanException::class, FileNotFoundException::class, UserNotSignedInException::class)
    suspend fun scanFile(file: File, mode: ScanMode = ScanMode.DEFAULT): ScanResult

    @WorkerThread
    @Throws(ScanException::class, FileNotFoundException::class, UserNotSignedInException::class)
    suspend fun scanFiles(targetDirectory: File, mode: ScanMode = ScanMode.DEFAULT, onProgress: suspend ((ScanProgress) -> Unit)): ScanResult

    /**
     * Unlike the directory overload, onProgress here is not a suspend function, so callers cannot
     * suspend inside the progress callback.
     */
    @WorkerThread
    @Throws(ScanException::class, FileNotFoundException::class, UserNotSignedInException::class)
    suspend fun scanFiles(files: List<File>, mode: ScanMode = ScanMode.DEFAULT, onProgress: ((ScanProgress) -> Unit)): ScanResult

    @WorkerThread
    @Throws(ScanException::class, UserNotSignedInException::class)
    suspend fun scanApp(entry: ApplicationInfo, mode: ScanMode = ScanMode.DEFAULT): ScanResult

    /**
     * scanInstalledApps picks its own targets, while scanApps scans only the list it is given.
     */
    @WorkerThread
    @Throws(ScanException::class, UserNotSignedInException::class)
    suspend fun scanInstalledApps(mode: ScanMode = ScanMode.DEFAULT, onProgress: suspend ((ScanProgress) -> Unit)): ScanResult

    @WorkerThread
    @Throws(ScanException::class, UserNotSignedInException::class)
    suspend fun scanApps(apps: List<ApplicationInfo>, mode: ScanMode = ScanMode.DEFAULT, onProgress: suspend ((ScanProgress) -> Unit)): ScanResult

    @WorkerThread
    @Throws(ScanException::class, UserNotSignedInException::class)
    suspend fun scanAll(mode: ScanMode = ScanMode.DEFAULT, onProgress: suspend ((ScanProgress) -> Unit)): ScanResult

    /**
     * Returns a Deferred, so a caller that needs the scans to have stopped before continuing
     * should await it rather than rely on this call returning.
     */
    suspend fun cancelAllScans(): Deferred<Unit>

    suspend fun requestUpdateSignatures()

    /**
     * Update signatures
     */
    @WorkerThread
    @Throws(ScanInitialisationException::class)
    suspend fun updateSignatures()

    fun isScanInProgress(): Boolean

    suspend fun getAllDetectedThreats(): List<DetectedThreat>

    suspend fun ignoredThreatsList(): List<DetectedThreat>

    suspend fun addThreatToIgnoreList(detectedThreat: DetectedThreat)

    /**
     * The path-based overloads report their outcome as a Boolean, while the DetectedThreat
     * overloads return nothing.
     */
    suspend fun addThreatToIgnoreList(path: String): Boolean

    suspend fun removeThreatFromIgnoreList(detectedThreat: DetectedThreat)

    suspend fun removeThreatFromIgnoreList(path: String): Boolean

    suspend fun releaseScanner()

    suspend fun dropCache()

    suspend fun cancelUpdateSignatures()

    suspend fun quarantineList(): List<DetectedThreat.MaliciousFile>

    suspend fun quarantineSingleThreat(detectedThreat: DetectedThreat): QuarantineResult

    /**
     * Results arrive as a Flow, one per threat, rather than as a single list, so a consumer can
     * act on each quarantine outcome as it completes.
     */
    suspend fun quarantineThreats(detectedThreats: List<DetectedThreat>): Flow<QuarantineResult>

    suspend fun quarantineSingleThreat(path: String): Boolean

    suspend fun recoverFileFromQuarantine(detectedThreat: DetectedThreat.MaliciousFile)

    suspend fun recoverFileFromQuarantine(path: String): Boolean

    suspend fun recoverAndIgnoreFileFromQuarantine(detectedThreat: DetectedThreat.MaliciousFile)

    suspend fun recoverAndIgnoreFileFromQuarantine(path: String): Boolean

    suspend fun removeThreatFromRecoverList(detectedThreat: DetectedThreat)

    suspend fun deleteFromQuarantine(detectedThreat: DetectedThreat)

    suspend fun deleteFromFileSystem(detectedThreat: DetectedThreat): Boolean

    suspend fun deleteFromFileSystem(path: String): Boolean

    suspend fun deleteFromQuarantine(path: String): Boolean

    /**
     * Typed as ScanResult.Success, so only successful scans can be looked up by id; null when no
     * stored scan has this id.
     */
    suspend fun getScanResultById(id: String): ScanResult.Success?

    fun getVersion(): String

    /**
     * use this method to enable file logging.
     * @param isEnabled state of log
     * @param fileSizeLimit maximum size of the log file in bytes
     */
    suspend fun enableLogToFile(isEnabled: Boolean, fileSizeLimit: Long = 8 * 1024 * 1024)

    /**
     * Nullable, so callers must handle the case where no log file is returned.
     */
    suspend fun getLogFile(): File?

    suspend fun enableTestMode(isEnabled: Boolean)

    fun isTestModeEnabled(): Boolean

    fun resetAuth()
}
