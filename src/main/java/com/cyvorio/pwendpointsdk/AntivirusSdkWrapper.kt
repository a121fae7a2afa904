package com.cyvorio.pwendpointsdk

import android.content.pm.ApplicationInfo
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.PWEndpointSDK
import com.cyvorio.pwendpointsdk.contract.PWEndpointSDKCompat
import com.cyvorio.pwendpointsdk.contract.PWEndpointSdkEvent
import com.cyvorio.pwendpointsdk.contract.PangoAuthConfiguration
import com.cyvorio.pwendpointsdk.contract.PangoAuthUserStatus
import com.cyvorio.pwendpointsdk.contract.QuarantineResult
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanProgress
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScannerConfiguration
import com.cyvorio.pwendpointsdk.contract.SignatureUpdateListener
import com.cyvorio.pwendpointsdk.contract.SignaturesInitialisationState
import com.cyvorio.pwendpointsdk.contract.SignaturesVersion
import com.cyvorio.pwendpointsdk.di.ServiceLocator
import com.cyvorio.pwendpointsdk.logger.AvLogger
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.future.future
import kotlinx.coroutines.runBlocking

/**
 * A blocking wrapper around [PWEndpointSDK] for callers that can't use coroutines.
 *
 * Suspending calls of the given SDK are run with runBlocking; [cancelAllScans] is launched
 * in the given coroutine scope and returned as a [Future].
 */
class AntivirusSdkWrapper(
    private val coreAntivirusSdk: PWEndpointSDK,
    private val coroutineScope: CoroutineScope
) : PWEndpointSDKCompat {

    /**
     * Provides access to the single [PWEndpointSDKCompat] instance kept in the [ServiceLocator].
     */
    companion object {
        /**
         * Provides an instance of the [PWEndpointSDKCompat]
         * for the current runtime.
         */
        @AnyThread
        fun provide(): PWEndpointSDKCompat {
            // Every call returns whatever the ServiceLocator holds, so the scope and core SDK of
            // that instance are fixed there, not here.
            return ServiceLocator.provideSdkCompat()
        }
    }

    /**
     * The boolean flag that indicates if any scan is being performed.
     */
    override fun isScanInProgress(): Boolean =
        coreAntivirusSdk.isScanInProgress()

    /**
     * Returns the initialisation state of the SDK.
     */
    override fun getInitialisationStatus(): SignaturesInitialisationState =
        coreAntivirusSdk.getInitialisationStatus()

    /**
     * Return the local version of the signatures or filter that SDK operates on.
     */
    override fun getSignaturesLocalVersion(): SignaturesVersion = runBlocking {
        // This blocks the caller until the local version is read. It carries no WorkerThread
        // annotation, but it still holds the calling thread for as long as the core call takes.
        coreAntivirusSdk.getSignaturesLocalVersion()
    }

    /**
     * An event stream that emits the internal events of the SDK.
     */
    override fun getEventStream(): Flow<PWEndpointSdkEvent> =
        coreAntivirusSdk.getEventStream()

    /**
     * An event stream that emits the scan progress.
     */
    override val scanProgress: Flow<ScanProgress> =
        coreAntivirusSdk.getScanProgress()

    /**
     * An event stream that emits the completed [ScanResult]s.
     */
    override val scanResult: Flow<ScanResult> =
        coreAntivirusSdk.getScanResult()

    /**
     * Configures the SDK with project-wide settings.
     */
    override fun configureSdk(scannerConfiguration: ScannerConfiguration) {
        // This is passed through without blocking. Only the suspending core calls are wrapped in
        // runBlocking.
        coreAntivirusSdk.configureSdk(scannerConfiguration)
    }

    /**
     * Return the release version of the signatures and filter on the server.
     */
    @WorkerThread
    @Throws(IOException::class)
    override fun getSignaturesServerVersion(): SignaturesVersion {
        // runBlocking parks the calling thread until the server answers. Calling this on the main
        // thread blocks the UI for the whole network round trip. An IOException thrown inside
        // propagates unchanged to the caller, hence the Throws declaration for Java users.
        return runBlocking {
            coreAntivirusSdk.getSignaturesServerVersion()
        }
    }

    /**
     * Initialises the SDK so that it's ready to scan files and applications for threats,
     * using a company license.
     */
    override fun initialiseSdk(companyLicense: String) {
        // This blocks until the core initialisation finishes, so when it returns
        // initialisationStatus reflects the outcome. Any exception from the core call is rethrown
        // here.
        runBlocking {
            coreAntivirusSdk.initialiseSdk(companyLicense)
        }
    }

    /**
     * Initialises the SDK so that it's ready to scan files and applications for threats,
     * using a Pango authentication configuration.
     */
    override fun initialiseSdk(configuration: PangoAuthConfiguration) {
        // This blocks until the core initialisation finishes, as in the license overload.
        runBlocking {
            coreAntivirusSdk.initialiseSdk(configuration)
        }
    }

    /**
     * Signs into the Pango service.
     */
    @WorkerThread
    override fun signIn(username: String, password: String) = runBlocking {
        // The return type is inferred from the core call. Whatever the core signIn returns is
        // handed back to Java callers after it completes.
        coreAntivirusSdk.signIn(username, password)
    }

    /**
     * Signs out from the Pango service.
     */
    @WorkerThread
    override fun signOut() = runBlocking {
        coreAntivirusSdk.signOut()
    }

    /**
     * Resets the Pango authentication.
     */
    override fun resetAuth() {
        // This is a plain call, since the core resetAuth is not run in a coroutine here.
        coreAntivirusSdk.resetAuth()
    }

    /** Reads the status of current user and exposes [PangoAuthUserStatus]. */
    override fun getPangoAuthUserStatus() = coreAntivirusSdk.getPangoAuthUserStatus()

    /**
     * Requests signatures getting updated.
     */
    override fun requestUpdateSignatures() = runBlocking {
        // This blocks only until the request call returns. Whether the update itself is done by
        // then depends on the core SDK.
        coreAntivirusSdk.requestUpdateSignatures()
    }

    /**
     * Updates the signatures.
     */
    @WorkerThread
    override fun updateSignatures() = runBlocking {
        coreAntivirusSdk.updateSignatures()
    }

    /**
     * Cancels an ongoing signatures update.
     */
    override fun cancelUpdateSignatures() = runBlocking {
        // This runs on the calling thread through runBlocking. It waits for the core cancel call
        // to return, not for any update to finish.
        coreAntivirusSdk.cancelUpdateSignatures()
    }

    /**
     * Sets the listener of the signatures update.
     */
    override fun setSignaturesUpdateListener(listener: SignatureUpdateListener) =
        coreAntivirusSdk.setSignaturesUpdateListener(listener)

    /**
     * Scans the specified [file] for threats.
     */
    @WorkerThread
    override fun scanFile(file: File, mode: ScanMode): ScanResult = runBlocking {
        coreAntivirusSdk.scanFile(file, mode)
    }

    /**
     * Scans the contents of the specified [targetDirectory].
     * This method blocks the caller until the scan is done.
     */
    @WorkerThread
    override fun scanFiles(
        targetDirectory: File,
        mode: ScanMode,
        onProgress: (ScanProgress) -> Unit
    ): ScanResult = runBlocking {
        // The lambda adapts the core SDK's callback to the caller's plain function. It runs on
        // whatever thread the core SDK reports progress from, inside this runBlocking.
        coreAntivirusSdk.scanFiles(targetDirectory, mode) { onProgress(it) }
    }

    /**
     * Same as the directory overload, but over an explicit list of files. It blocks the caller
     * until the whole list is scanned, and progress is forwarded from the core callback.
     */
    override fun scanFiles(files: List<File>, mode: ScanMode, onProgress: (ScanProgress) -> Unit): ScanResult = runBlocking {
        coreAntivirusSdk.scanFiles(files, mode) {
            onProgress(it)
        }
    }

    /**
     * Scans all the installed applications in the device.
     */
    @WorkerThread
    override fun scanInstalledApps(mode: ScanMode, onProgress: (ScanProgress) -> Unit): ScanResult = runBlocking {
        coreAntivirusSdk.scanInstalledApps(mode) { onProgress(it) }
    }

    /**
     * Scans the specified [apps] applications.
     */
    @WorkerThread
    override fun scanApps(apps: List<ApplicationInfo>, mode: ScanMode, onProgress: (ScanProgress) -> Unit): ScanResult = runBlocking {
        coreAntivirusSdk.scanApps(apps, mode) { onProgress(it) }
    }

    /**
     * Scans both the installed applications and the local file system of the device.
     *
     * NOTE: This method blocks the caller until the scan is done.
     */
    @WorkerThread
    override fun scanAll(mode: ScanMode, onProgress: (ScanProgress) -> Unit): ScanResult = runBlocking(Dispatchers.Default) {
        // Unlike the other scans, this one runs on Dispatchers.Default. The blocked caller thread
        // only waits, and the core scan runs on the shared pool. The onProgress callback is
        // therefore invoked on a Default pool thread, not on the caller's thread, so callers must
        // not touch thread-bound state from it.
        coreAntivirusSdk.scanAll(mode) { onProgress(it) }
    }

    /**
     * Scans an app described by the specified [app]
     * @param app represents the application metadata
     */
    @WorkerThread
    override fun scanApp(app: ApplicationInfo, mode: ScanMode): ScanResult = runBlocking {
        coreAntivirusSdk.scanApp(app, mode)
    }

    /**
     * Drops the scanner's cache.
     */
    @WorkerThread
    override fun dropCache() {
        runBlocking {
            // The caller is held until the cache drop completes, so a scan started afterwards
            // never sees the old cache.
            coreAntivirusSdk.dropCache()
        }
    }

    /**
     * Gives back a previous [ScanResult.Success] with a specific scan id.
     */
    override fun getScanResultById(id: String): ScanResult.Success? = runBlocking {
        // The result is null when no earlier successful scan has this id.
        return@runBlocking coreAntivirusSdk.getScanResultById(id)
    }

    /**
     * Return the version of the SDK
     */
    override fun getVersion(): String = coreAntivirusSdk.getVersion()

    /**
     * Enables or disables logging to a file.
     */
    override fun enableLogToFile(isEnabled: Boolean, fileSizeLimit: Long) {
        runBlocking {
            // fileSizeLimit is passed through unchanged. Its unit and the meaning of zero or a
            // negative value are decided by the core SDK.
            coreAntivirusSdk.enableLogToFile(isEnabled, fileSizeLimit)
        }
    }

    /**
     * Enables or disables the test mode of the SDK.
     */
    override fun enableTestMode(isEnabled: Boolean) {
        runBlocking {
            coreAntivirusSdk.enableTestMode(isEnabled)
        }
    }

    /**
     * Checks if the test mode is enabled or not.
     */
    override fun isTestModeEnabled(): Boolean {
        return coreAntivirusSdk.isTestModeEnabled()
    }

    /**
     * Add a [DetectedThreat] in order for future scans to ignore the specific item.
     */
    override fun addThreatToIgnoreList(detectedThreat: DetectedThreat) = runBlocking {
        coreAntivirusSdk.addThreatToIgnoreList(detectedThreat)
    }

    /**
     * Add the file at the given [path] in order for future scans to ignore it.
     */
    override fun addThreatToIgnoreList(path: String): Boolean = runBlocking {
        // The Boolean is the core result for this path, returned once the core call finishes.
        coreAntivirusSdk.addThreatToIgnoreList(path)
    }

    /**
     * Recover the threat from the quarantine and copy it in the original location on the file system.
     */
    override fun recoverFileFromQuarantine(detectedThreat: DetectedThreat.MaliciousFile) = runBlocking {
        coreAntivirusSdk.recoverFileFromQuarantine(detectedThreat)
    }

    /**
     * Recover the file at the given [path] from the quarantine and copy it in the original location on the file system.
     */
    override fun recoverFileFromQuarantine(path: String): Boolean = runBlocking {
        // This blocks until the copy back to the original location is done. The Boolean is the
        // core result.
        coreAntivirusSdk.recoverFileFromQuarantine(path)
    }

    /**
     * Recover a threat from the quarantine and copy it in the original location on the file system,
     * then add it to the ignore list.
     */
    override fun recoverAndIgnoreFileFromQuarantine(detectedThreat: DetectedThreat.MaliciousFile) = runBlocking {
        coreAntivirusSdk.recoverAndIgnoreFileFromQuarantine(detectedThreat)
    }

    /**
     * Recover the file at the given [path] from the quarantine and copy it in the original location on the file system,
     * then add it to the ignore list.
     */
    override fun recoverAndIgnoreFileFromQuarantine(path: String): Boolean = runBlocking {
        // Both steps, the recovery and then the ignore entry, are done by the single core call
        // before this returns.
        coreAntivirusSdk.recoverAndIgnoreFileFromQuarantine(path)
    }

    /**
     * Deletes the given [detectedThreat] from the quarantine.
     */
    @WorkerThread
    override fun deleteFromQuarantine(detectedThreat: DetectedThreat) = runBlocking {
        coreAntivirusSdk.deleteFromQuarantine(detectedThreat)
    }

    /**
     * Deletes the file at the given [path] from the quarantine.
     */
    override fun deleteFromQuarantine(path: String): Boolean = runBlocking {
        // The Boolean is the core result for the given path.
        coreAntivirusSdk.deleteFromQuarantine(path)
    }

    /**
     * Deletes the [DetectedThreat] file from the file system, not from the quarantine.
     */
    override fun deleteFromFileSystem(detectedThreat: DetectedThreat): Boolean = runBlocking {
        coreAntivirusSdk.deleteFromFileSystem(detectedThreat)
    }

    /**
     * Deletes the file at the given [path] from the file system, not from the quarantine.
     */
    override fun deleteFromFileSystem(path: String): Boolean = runBlocking {
        coreAntivirusSdk.deleteFromFileSystem(path)
    }

    /**
     * Quarantines the [detectedThreat].
     */
    override fun quarantineSingleThreat(detectedThreat: DetectedThreat): QuarantineResult = runBlocking {
        // This blocks until the single threat is handled and returns its QuarantineResult
        // directly, unlike quarantineThreats, which streams results.
        coreAntivirusSdk.quarantineSingleThreat(detectedThreat)
    }

    /**
     * This returns a cold Flow instead of blocking. Nothing is quarantined until the caller
     * collects it, and each collection calls the core quarantineThreats again. Because the flow
     * builder defers the call, a Flow that is built and never collected never reaches the core
     * SDK.
     */
    override fun quarantineThreats(detectedThreats: List<DetectedThreat>): Flow<QuarantineResult> = flow {
        emitAll(coreAntivirusSdk.quarantineThreats(detectedThreats))
    }

    /**
     * Moves the file at the given [path] to the quarantine.
     */
    override fun quarantineSingleThreat(path: String): Boolean = runBlocking {
        coreAntivirusSdk.quarantineSingleThreat(path)
    }

    /**
     * Removes any threat matching the [DetectedThreat] from the ignore list.
     * This means future scans will notify the user if the threat is found again.
     */
    override fun removeThreatFromIgnoreList(detectedThreat: DetectedThreat) = runBlocking {
        coreAntivirusSdk.removeThreatFromIgnoreList(detectedThreat)
    }

    /**
     * Removes any threat matching the given [path] from the ignore list.
     * This means future scans will notify the user if the threat is found again.
     */
    override fun removeThreatFromIgnoreList(path: String): Boolean = runBlocking {
        coreAntivirusSdk.removeThreatFromIgnoreList(path)
    }

    /**
     * Removes any threat matching the [DetectedThreat] from the recover list.
     */
    fun removeThreatFromRecoverList(detectedThreat: DetectedThreat) = runBlocking {
        // This is not part of PWEndpointSDKCompat, so it is reachable only through this concrete
        // class, not through provide().
        coreAntivirusSdk.removeThreatFromRecoverList(detectedThreat)
    }

    /**
     * Gets all the detected threats.
     */
    @WorkerThread
    override fun getAllDetectedThreats(): List<DetectedThreat> = runBlocking {
        coreAntivirusSdk.getAllDetectedThreats()
    }

    /**
     * Gets the list of threats that the user has chosen to ignore.
     */
    @WorkerThread
    override fun ignoreList(): List<DetectedThreat> = runBlocking {
        // The compat name ignoreList maps to the core ignoredThreatsList.
        coreAntivirusSdk.ignoredThreatsList()
    }

    /**
     * Gets the list of quarantined files.
     */
    @WorkerThread
    override fun quarantineList(): List<DetectedThreat.MaliciousFile> = runBlocking {
        coreAntivirusSdk.quarantineList()
    }

    /**
     * Get the file containing the log.
     */
    override fun getLogFile(): File = runBlocking {
        // The core's result is nullable; this contract promises a File.
        coreAntivirusSdk.getLogFile() ?: throw FileNotFoundException("No log file")
    }

    /**
     * Release the scanner from memory.
     */
    override fun releaseScanner() = runBlocking {
        // After this returns, the core scanner has been released. What later scan calls do then
        // depends on the core SDK.
        coreAntivirusSdk.releaseScanner()
    }

    /**
     * Cancels all scan operations.
     */
    override fun cancelAllScans(): Future<Unit> {
        // The log goes out before the cancel is launched, so it records the request even when the
        // coroutine never runs.
        AvLogger.logD("CyvoRioAntivirusSdk", "cancelAllScans")
        // The future is started in the injected scope, not with runBlocking, so the caller gets a
        // handle at once and is never blocked. A scan that is itself blocking inside runBlocking
        // can then be cancelled from another thread. If that scope is cancelled, the returned
        // future completes exceptionally instead of running the cancel. The future completes
        // once the core's Deferred does, that is once the scans have stopped.
        return coroutineScope.future {
            coreAntivirusSdk.cancelAllScans().await()
        }
    }
}
