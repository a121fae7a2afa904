package com.cyvorio.pwendpointsdk.contract

import android.content.pm.ApplicationInfo
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.cyvorio.pwendpointsdk.AntivirusSdkWrapper
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Future
import kotlinx.coroutines.flow.Flow

/**
 * Public contract of the antivirus SDK; callers obtain an instance only through build() and never
 * name the implementing class.
 */
interface PWEndpointSDKCompat {
    companion object {
        /**
         * Delegates to AntivirusSdkWrapper.provide(), so whether repeated calls share one instance
         * is decided there, not here.
         */
        @AnyThread
        fun build(): PWEndpointSDKCompat = AntivirusSdkWrapper.provide()
    }

    /**
     * Applies scanner settings; the contract sets no required order relative to initialiseSdk.
     */
    fun configureSdk(scannerConfiguration: ScannerConfiguration)

    /**
     * Current initialization status
     */
    fun getInitialisationStatus(): SignaturesInitialisationState

    /**
     * Stream of SDK events (e.g. user signed in/out)
     */
    fun getEventStream(): Flow<PWEndpointSdkEvent>

    /**
     * Observes progress events during scanning.
     */
    val scanProgress: Flow<ScanProgress>

    /**
     * Observes results of scans.
     */
    val scanResult: Flow<ScanResult>

    /**
     * Tells whether a scan is currently running.
     */
    fun isScanInProgress(): Boolean

    /**
     * Returns the version of the local signatures.
     */
    fun getSignaturesLocalVersion(): SignaturesVersion

    /**
     * Returns the version of the server signatures.
     */
    @WorkerThread
    fun getSignaturesServerVersion(): SignaturesVersion

    /**
     * License-based initialisation; marked for worker threads, so it may block and must not run on
     * the main thread.
     */
    @WorkerThread
    fun initialiseSdk(companyLicense: String)

    /**
     * Pango auth variant; unlike the license overload it may be called from any thread.
     */
    @AnyThread
    fun initialiseSdk(configuration: PangoAuthConfiguration)

    /**
     * Signing in can fail on bad credentials, an auth server error or no connectivity; Kotlin
     * callers get no compile-time reminder, so they must catch these themselves.
     */
    @Throws(InvalidCredentialsException::class,
            AuthServerException::class,
            NoInternetConnectionException::class)
    /**
     * Blocks on network I/O, hence the worker thread requirement.
     */
    @WorkerThread
    fun signIn(username: String, password: String)

    /**
     * Also network-bound; observers of getEventStream are expected to see SIGNED_OUT.
     */
    @WorkerThread
    fun signOut()

    /**
     * Not thread-annotated, so the contract makes no threading promise for it.
     */
    fun resetAuth()

    /**
     * Tells whether user data was initialized and is allowed to access SDK functions
     */
    @AnyThread
    fun getPangoAuthUserStatus(): PangoAuthUserStatus

    /**
     * Sets a listener to know when signature updates exist
     */
    fun setSignaturesUpdateListener(listener: SignatureUpdateListener)

    /**
     * Scans a single file for threats.
     */
    @Throws(ScanException::class, FileNotFoundException::class, UserNotSignedInException::class)
    @WorkerThread
    fun scanFile(file: File, mode: ScanMode = ScanMode.DEFAULT): ScanResult

    /**
     * Scans the files in a directory for threats.
     */
    @Throws(ScanException::class, FileNotFoundException::class, UserNotSignedInException::class)
    @WorkerThread
    fun scanFiles(targetDirectory: File = File("/storage/emulated/0/"),
                  mode: ScanMode = ScanMode.DEFAULT,
                  onProgress: (progress: ScanProgress) -> Unit): ScanResult

    /**
     * Scans given files for threats.
     *
     * - To follow scan progress, subscribe to the `scanProgress` property
     * - Scanning can be cancelled via the `cancelAllScans` method
     */
    @Throws(ScanException::class, FileNotFoundException::class, UserNotSignedInException::class)
    @WorkerThread
    fun scanFiles(files: List<File>,
                  mode: ScanMode = ScanMode.DEFAULT,
                  onProgress: (progress: ScanProgress) -> Unit): ScanResult

    /**
     * Scans a single application for threats.
     */
    @Throws(ScanException::class, UserNotSignedInException::class)
    @WorkerThread
    fun scanApp(app: ApplicationInfo, mode: ScanMode = ScanMode.DEFAULT): ScanResult

    /**
     * Scans installed applications for threats.
     *
     * - To follow scan progress, subscribe to the `scanProgress` property
     * - Scanning can be cancelled via the `cancelAllScans` method
     */
    @Throws(ScanException::class, UserNotSignedInException::class)
    @WorkerThread
    fun scanInstalledApps(mode: ScanMode = ScanMode.DEFAULT,
                          onProgress: (progress: ScanProgress) -> Unit): ScanResult

    /**
     * Scans given applications for threats.
     *
     * - To follow scan progress, subscribe to the `scanProgress` property
     * - Scanning can be cancelled via the `cancelAllScans` method
     */
    @Throws(ScanException::class, UserNotSignedInException::class)
    @WorkerThread
    fun scanApps(apps: List<ApplicationInfo>,
                 mode: ScanMode = ScanMode.DEFAULT,
                 onProgress: (progress: ScanProgress) -> Unit): ScanResult

    /**
     * Scans both files and applications for threats.
     *
     * - To follow scan progress, subscribe to the `scanProgress` property.
     * - Scanning can be cancelled via the `cancelAllScans` method.
     */
    @Throws(ScanException::class, UserNotSignedInException::class)
    @WorkerThread
    fun scanAll(mode: ScanMode = ScanMode.DEFAULT,
                onProgress: (progress: ScanProgress) -> Unit): ScanResult

    /**
     * Cancels all currently running scans.
     */
    fun cancelAllScans(): Future<Unit>

    /**
     * Checks if a signature update is available and triggers the update process if needed.
     *
     * To stop the update process, call [cancelUpdateSignatures].
     */
    fun requestUpdateSignatures()

    /**
     * Forces signature installation.
     *
     * To stop the update process, call [cancelUpdateSignatures].
     */
    @Throws(ScanInitialisationException::class)
    @WorkerThread
    fun updateSignatures()

    /**
     * Cancels any running signature update process.
     */
    fun cancelUpdateSignatures()

    /**
     * Returns full list of threats detected up until now
     */
    @WorkerThread
    fun getAllDetectedThreats(): List<DetectedThreat>

    /**
     * Returns the list of threats that are added to ignore app detection list
     */
    fun ignoreList(): List<DetectedThreat>

    /**
     * Object overload of the ignore list; returns nothing, unlike the path overload, which reports
     * success as a Boolean.
     */
    fun addThreatToIgnoreList(detectedThreat: DetectedThreat)

    /**
     * String alternative API for addThreatToIgnoreList
     */
    fun addThreatToIgnoreList(path: String): Boolean

    /**
     * Counterpart of addThreatToIgnoreList; the same Unit versus Boolean split applies between
     * overloads.
     */
    fun removeThreatFromIgnoreList(detectedThreat: DetectedThreat)

    /**
     * String alternative API for removeThreatFromIgnoreList
     */
    fun removeThreatFromIgnoreList(path: String): Boolean

    /**
     * Should be called when using that library is finished and SDK is not going to be used any more
     */
    fun releaseScanner()

    /**
     * Drops all data cached by the scanner except for quarantined data and ignored data.
     */
    @WorkerThread
    fun dropCache()


    /**
     * Returns the files currently in quarantine.
     */
    fun quarantineList(): List<DetectedThreat.MaliciousFile>

    /**
     * Synchronous single-item quarantine whose outcome is returned as one QuarantineResult.
     */
    fun quarantineSingleThreat(detectedThreat: DetectedThreat): QuarantineResult
    /**
     * Batch quarantine emits a stream of Progress, Failed and Completed results rather than one
     * value, so a single failure need not end the batch.
     */
    fun quarantineThreats(detectedThreats: List<DetectedThreat>): Flow<QuarantineResult>

    /**
     * String alternative API for quarantineSingleThreat
     */
    fun quarantineSingleThreat(path: String): Boolean

    /**
     * Removes a quarantined entry; the path overload reports success as a Boolean instead.
     */
    fun deleteFromQuarantine(detectedThreat: DetectedThreat)

    /**
     * String alternative API for deleteFromQuarantine
     */
    fun deleteFromQuarantine(path: String): Boolean

    /**
     * Deletes a malicious file from the file system.
     */
    fun deleteFromFileSystem(detectedThreat: DetectedThreat): Boolean

    /**
     * String alternative API for deleteFromFileSystem
     */
    fun deleteFromFileSystem(path: String): Boolean

    /**
     * Moves a single file out of quarantine.
     */
    fun recoverFileFromQuarantine(detectedThreat: DetectedThreat.MaliciousFile)

    /**
     * String alternative API for recoverFileFromQuarantine
     */
    fun recoverFileFromQuarantine(path: String): Boolean

    /**
     * Restores the file and adds it to the ignore list, so later scans should not flag it again.
     */
    fun recoverAndIgnoreFileFromQuarantine(detectedThreat: DetectedThreat.MaliciousFile)

    /**
     * String alternative API for recoverAndIgnoreFileFromQuarantine
     */
    fun recoverAndIgnoreFileFromQuarantine(path: String): Boolean

    /**
     * Retrieves a previously saved scan result by its ID.
     */
    @WorkerThread
    fun getScanResultById(id: String): ScanResult.Success?

    /**
     * Returns the current version of the antivirus SDK.
     *
     * @return version string of the SDK
     */
    fun getVersion(): String

    /**
     * The default limit is 8 MiB: 8 * 1024 * 1024 = 8,388,608 bytes. The L suffix keeps the
     * product in Long.
     */
    fun enableLogToFile(isEnabled: Boolean, fileSizeLimit: Long = 8L*1024*1024)

    /**
     * Returns the log file location; the contract does not promise the file exists when logging is
     * disabled.
     */
    fun getLogFile(): File

    /**
     * Toggles test mode; isTestModeEnabled reads the current state back.
     */
    fun enableTestMode(isEnabled: Boolean)

    /**
     * Reflects the last value given to enableTestMode.
     */
    fun isTestModeEnabled(): Boolean
}
