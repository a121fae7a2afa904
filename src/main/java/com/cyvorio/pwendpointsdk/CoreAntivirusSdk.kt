/*
 * Implements both SDK contracts by delegating to the repositories, scanners and scan request
 * manager passed into the constructor. Both initialise paths set up logging and auth, start
 * signature setup, emit INITIALIZED and then hand executeScan to the scan request manager as the
 * consumer of its normal and realtime queues. Each public scan method checks permission and
 * thread, wraps its input in a ScanTarget, enqueues it and awaits the queued result; executeScan
 * later routes that target to the file, app or full scanner. Threat, quarantine and ignore-list
 * calls mostly switch to Dispatchers.IO and resolve paths to stored threats first. Teardown
 * cancels scans in both scopes before the shared components are released.
 */
package com.cyvorio.pwendpointsdk

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.annotation.AnyThread
import com.cyvorio.pwendpointsdk.contract.AuthServerException
import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.InnerSDK
import com.cyvorio.pwendpointsdk.contract.InvalidCredentialsException
import com.cyvorio.pwendpointsdk.contract.NoInternetConnectionException
import com.cyvorio.pwendpointsdk.contract.OtherScanIsInProgress
import com.cyvorio.pwendpointsdk.contract.PWEndpointSDK
import com.cyvorio.pwendpointsdk.contract.PWEndpointSdkEvent
import com.cyvorio.pwendpointsdk.contract.PangoAuthConfiguration
import com.cyvorio.pwendpointsdk.contract.PangoAuthUserStatus
import com.cyvorio.pwendpointsdk.contract.QuarantineResult
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.contract.ScanProgress
import com.cyvorio.pwendpointsdk.contract.ScanResult
import com.cyvorio.pwendpointsdk.contract.ScanResultType
import com.cyvorio.pwendpointsdk.contract.ScannerConfiguration
import com.cyvorio.pwendpointsdk.contract.SignatureUpdateListener
import com.cyvorio.pwendpointsdk.contract.SignaturesInitialisationState
import com.cyvorio.pwendpointsdk.contract.SignaturesVersion
import com.cyvorio.pwendpointsdk.di.ServiceLocator
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.permission.AntivirusLifecycleBasedPermissionManager
import com.cyvorio.pwendpointsdk.provider.ScanConfigurationProvider
import com.cyvorio.pwendpointsdk.repository.DeviceActivator
import com.cyvorio.pwendpointsdk.repository.PangoAuthTokenRepository
import com.cyvorio.pwendpointsdk.repository.QuarantineRepository
import com.cyvorio.pwendpointsdk.repository.ScanRepository
import com.cyvorio.pwendpointsdk.repository.ScanResultRepository
import com.cyvorio.pwendpointsdk.repository.SwitchAuthTokenRepository
import com.cyvorio.pwendpointsdk.repository.ThreatRepository
import com.cyvorio.pwendpointsdk.scan.ScanRequestManager
import com.cyvorio.pwendpointsdk.scanner.AppScanner
import com.cyvorio.pwendpointsdk.scanner.FileScanner
import com.cyvorio.pwendpointsdk.scanner.ScanAllOngoingScanner
import com.cyvorio.pwendpointsdk.scanner.ScanTarget
import com.cyvorio.pwendpointsdk.security.ConfigurationPrefs
import com.cyvorio.pwendpointsdk.signatures.SignaturesRepository
import com.cyvorio.pwendpointsdk.signatures.SignaturesSynchronizer
import com.cyvorio.pwendpointsdk.util.ThreadAsserter
import com.cyvorio.pwendpointsdk.util.getSdkVersion
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.joinAll

/**
 * Keeps no scan state of its own apart from the event flow. Whether a scan is running is read from
 * the three scanners, and results return through the Deferred that the scan request manager hands
 * back from enqueueScan.
 */
internal class CoreAntivirusSdk(
    private val applicationContext: Context,
    private val scanRepository: ScanRepository,
    private val threatRepository: ThreatRepository,
    private val quarantineRepository: QuarantineRepository,
    private val allScanner: ScanAllOngoingScanner,
    private val appScanner: AppScanner,
    private val fileScanner: FileScanner,
    private val scanConfigurationProvider: ScanConfigurationProvider,
    private val signaturesSynchronizer: SignaturesSynchronizer,
    private val signaturesRepository: SignaturesRepository,
    private val deviceActivator: DeviceActivator,
    private val permissionManager: AntivirusLifecycleBasedPermissionManager,
    private val configurationPrefs: ConfigurationPrefs,
    private val pangoAuthRepository: PangoAuthTokenRepository,
    private val switchAuthTokenRepository: SwitchAuthTokenRepository,
    private val scanResultRepository: ScanResultRepository,
    private val scanRequestManager: ScanRequestManager,
) : PWEndpointSDK, InnerSDK {

    /**
     * With replay = 1, a collector that subscribes late still gets the most recent event. For
     * example, a screen that starts collecting after initialiseSdk and signIn have run receives
     * SIGNED_IN at once, and INITIALIZED is no longer replayed. Because the replay slot holds the
     * value, emit does not suspend when there are no collectors.
     */
    private val sdkEvent = MutableSharedFlow<PWEndpointSdkEvent>(replay = 1)

    /**
     * asSharedFlow gives a read-only view, so code outside this class can collect events but
     * cannot emit them.
     */
    override fun getEventStream(): Flow<PWEndpointSdkEvent> = sdkEvent.asSharedFlow()

    override fun getScanProgress(): Flow<ScanProgress> = scanRepository.scanProgress

    override fun getScanResult(): Flow<ScanResult> = scanResultRepository.scanResult

    /**
     * True when any one of the three scanners reports a running scan. dropCache relies on this
     * through assertNoScanIsInProgress.
     */
    override fun isScanInProgress(): Boolean =
        allScanner.isScanInProgress() || fileScanner.isScanInProgress() || appScanner.isScanInProgress()

    /**
     * The license path is the only one that requests device activation. In both paths, executeScan
     * is handed to the queue observers only after INITIALIZED has been emitted.
     */
    override suspend fun initialiseSdk(companyLicense: String) {
        AvLogger.logI(TAG_SDK, "Initialising SDK with company license")
        AvLogger.initialize(applicationContext)
        AvLogger.logI(TAG_SDK, "SDK version: ${getVersion()}")
        // Configures the switch repository with the license string. The Pango overload passes its
        // configuration object to configure instead.
        switchAuthTokenRepository.configure(companyLicense)
        deviceActivator.requestActivateDevice()
        signaturesRepository.requestInitialise()
        sdkEvent.emit(PWEndpointSdkEvent.INITIALIZED)
        scanRequestManager.observeScanQueue(this::executeScan)
        scanRequestManager.observeRealtimeScanQueue(this::executeScan)
    }

    /**
     * Follows the same sequence as the license overload except that deviceActivator is never
     * called.
     */
    override suspend fun initialiseSdk(configuration: PangoAuthConfiguration) {
        AvLogger.logI(TAG_SDK, "Initialising SDK with Pango auth: configuration=$configuration")
        AvLogger.initialize(applicationContext)
        AvLogger.logI(TAG_SDK, "SDK version: ${getVersion()}")
        switchAuthTokenRepository.configure(configuration)
        signaturesRepository.requestInitialise()
        sdkEvent.emit(PWEndpointSdkEvent.INITIALIZED)
        scanRequestManager.observeScanQueue(this::executeScan)
        scanRequestManager.observeRealtimeScanQueue(this::executeScan)
    }

    @Throws(InvalidCredentialsException::class, AuthServerException::class, NoInternetConnectionException::class)
    override suspend fun signIn(username: String, password: String) {
        AvLogger.logI(TAG_SDK, "Signing in user: $username")
        // If signIn throws, the success log and the SIGNED_IN event are skipped and the exception
        // reaches the caller unchanged.
        pangoAuthRepository.signIn(username, password)
        AvLogger.logI(TAG_SDK, "User signed in successfully")
        sdkEvent.emit(PWEndpointSdkEvent.SIGNED_IN)
    }

    override suspend fun signOut() {
        AvLogger.logI(TAG_SDK, "Signing out user")
        // SIGNED_OUT is emitted only when signOut returns normally.
        pangoAuthRepository.signOut()
        AvLogger.logI(TAG_SDK, "User signed out successfully")
        sdkEvent.emit(PWEndpointSdkEvent.SIGNED_OUT)
    }

    override fun getPangoAuthUserStatus(): PangoAuthUserStatus {
        return pangoAuthRepository.userStatus
    }

    /**
     * Resets only the switch repository. No event is emitted, so collectors of getEventStream are
     * not told about the reset.
     */
    override fun resetAuth() {
        switchAuthTokenRepository.reset()
    }

    override fun getInitialisationStatus(): SignaturesInitialisationState {
        // Returns a non-suspending snapshot of the synchronizer's current state. It does not wait
        // for initialisation to finish.
        return signaturesSynchronizer.signaturesInitialisationState.value
    }

    override suspend fun getSignaturesLocalVersion(): SignaturesVersion {
        return signaturesRepository.getLocalVersion()
    }

    /**
     * Unlike getSignaturesLocalVersion, any failure here, such as a network error, is returned as
     * SignaturesVersion.error instead of being thrown.
     */
    override suspend fun getSignaturesServerVersion(): SignaturesVersion {
        return try {
            signaturesRepository.getServerVersion()
        } catch (e: Throwable) {
            SignaturesVersion.error(e)
        }
    }

    override fun setSignaturesUpdateListener(listener: SignatureUpdateListener) {
        signaturesSynchronizer.setUpdateListener(listener)
    }

    override fun configureSdk(scannerConfiguration: ScannerConfiguration) {
        // The log level is applied before the configuration is stored. addThreatToIgnoreList reads
        // enableAutoQuarantine from the provider later.
        AvLogger.setLogLevel(scannerConfiguration.logLevel)
        scanConfigurationProvider.setScannerConfiguration(scannerConfiguration)
    }

    override suspend fun requestUpdateSignatures() {
        // Passes forceUpdate = false. updateSignatures below goes through awaitSignaturesReady
        // with forceUpdate = true instead.
        signaturesSynchronizer.requestUpdateSignatures(forceUpdate = false)
    }

    override suspend fun updateSignatures() {
        signaturesSynchronizer.awaitSignaturesReady(forceUpdate = true)
    }

    override suspend fun cancelUpdateSignatures() {
        signaturesSynchronizer.cancelUpdateSignatures()
    }

    /**
     * The two-argument overload tags the result as ON_DEMAND.
     */
    override suspend fun scanFile(file: File, mode: ScanMode): ScanResult =
        scanFile(file, mode, ScanResultType.ON_DEMAND)

    override suspend fun scanFile(file: File, mode: ScanMode, type: ScanResultType): ScanResult {
        AvLogger.logD(TAG_SDK, "scanFile = $file, mode = $mode")
        // The requirement check sits outside the try. A missing storage permission or a call on
        // the wrong thread therefore throws to the caller instead of coming back as
        // ScanResult.Error.
        assertScanRequirementsFulfilled()
        return try {
            // enqueueScan returns a Deferred, and await suspends until the queue consumer has
            // produced the result. Any Exception raised while enqueueing or scanning is returned
            // as ScanResult.Error.
            scanRequestManager
                .enqueueScan(ScanTarget.SingleFile(file), mode, type)
                .await()
        } catch (e: Exception) {
            scanError(e)
        }
    }

    override suspend fun scanFiles(
        targetDirectory: File,
        mode: ScanMode,
        onProgress: suspend (ScanProgress) -> Unit
    ): ScanResult {
        AvLogger.logD(TAG_SDK, "scanFiles, mode = $mode")
        assertScanRequirementsFulfilled()
        // The directory check follows the requirement check and is also outside the try, so a
        // plain file or a missing path throws IllegalArgumentException instead of returning an
        // error result.
        if (!targetDirectory.isDirectory()) {
            throw IllegalArgumentException("targetDirectory is not a directory")
        }
        return try {
            scanRequestManager
                .enqueueScan(ScanTarget.Directory(targetDirectory, onProgress), mode, ScanResultType.ON_DEMAND)
                .await()
        } catch (e: Exception) {
            AvLogger.logE(TAG_SDK, "An error during files scan", e)
            scanError(e)
        }
    }

    /**
     * This overload takes a non-suspending progress callback, unlike the directory overload. The
     * files list is enqueued without checking whether it is empty or whether the files exist.
     */
    override suspend fun scanFiles(
        files: List<File>,
        mode: ScanMode,
        onProgress: (ScanProgress) -> Unit
    ): ScanResult {
        AvLogger.logD(TAG_SDK, "scanFiles, mode = $mode")
        assertScanRequirementsFulfilled()
        return try {
            scanRequestManager
                .enqueueScan(ScanTarget.Files(files, onProgress), mode, ScanResultType.ON_DEMAND)
                .await()
        } catch (e: Exception) {
            AvLogger.logE(TAG_SDK, "An error during files scan", e)
            scanError(e)
        }
    }

    /**
     * Delegates to the five-argument overload with ON_DEMAND as the result type.
     */
    override suspend fun scanApps(
        apps: List<ApplicationInfo>,
        mode: ScanMode,
        onProgress: suspend (ScanProgress) -> Unit
    ): ScanResult = scanApps(apps, mode, ScanResultType.ON_DEMAND, onProgress)

    /**
     * Delegates with ON_DEMAND as the result type.
     */
    override suspend fun scanInstalledApps(
        mode: ScanMode,
        onProgress: suspend (ScanProgress) -> Unit
    ): ScanResult = scanInstalledApps(mode, ScanResultType.ON_DEMAND, onProgress)

    /**
     * Delegates with ON_DEMAND as the result type.
     */
    override suspend fun scanAll(
        mode: ScanMode,
        onProgress: suspend (ScanProgress) -> Unit,
    ): ScanResult = scanAll(mode, ScanResultType.ON_DEMAND, onProgress)

    override suspend fun scanAll(
        mode: ScanMode,
        type: ScanResultType,
        onProgress: suspend (ScanProgress) -> Unit,
    ): ScanResult {
        AvLogger.logD(TAG_SDK, "scanAll, mode = $mode")
        // Same pattern as the other scans: the assertions may throw, while failures inside the try
        // become ScanResult.Error after logging.
        assertScanRequirementsFulfilled()
        return try {
            scanRequestManager
                .enqueueScan(ScanTarget.All(onProgress), mode, type)
                .await()
        } catch (e: Exception) {
            AvLogger.logE(TAG_SDK, "An error during full scan", e)
            scanError(e)
        }
    }

    override suspend fun scanInstalledApps(
        mode: ScanMode,
        type: ScanResultType,
        onProgress: suspend (ScanProgress) -> Unit
    ): ScanResult {
        AvLogger.logD(TAG_SDK, "scanInstalledApps, mode = $mode")
        assertScanRequirementsFulfilled()
        // Enqueued as ScanTarget.InstalledApps. executeScan then switches appScanner to
        // installed-apps mode before scanning.
        return try {
            scanRequestManager
                .enqueueScan(ScanTarget.InstalledApps(onProgress), mode, type)
                .await()
        } catch (e: Exception) {
            AvLogger.logE(TAG_SDK, "An error during installed apps scan", e)
            scanError(e)
        }
    }

    /**
     * Single-app scans default to ON_DEMAND. executeScan does not forward the type to scanSingle.
     */
    override suspend fun scanApp(entry: ApplicationInfo, mode: ScanMode): ScanResult =
        scanApp(entry, mode, ScanResultType.ON_DEMAND)

    override suspend fun scanApp(entry: ApplicationInfo, mode: ScanMode, type: ScanResultType): ScanResult {
        AvLogger.logD(TAG_SDK, "scanApp, entry = $entry, mode = $mode")
        assertScanRequirementsFulfilled()
        return try {
            scanRequestManager
                .enqueueScan(ScanTarget.SingleApp(entry), mode, type)
                .await()
        } catch (e: Exception) {
            AvLogger.logE(TAG_SDK, "Error during single app scan", e)
            scanError(e)
        }
    }

    override suspend fun scanApps(
        apps: List<ApplicationInfo>,
        mode: ScanMode,
        type: ScanResultType,
        onProgress: suspend (ScanProgress) -> Unit
    ): ScanResult {
        AvLogger.logD(TAG_SDK, "scanApps, mode = $mode, apps count = ${apps.size}")
        assertScanRequirementsFulfilled()
        // An empty apps list is still enqueued. The log line above records its size, so a count of
        // 0 appears in the logs.
        return try {
            scanRequestManager
                .enqueueScan(ScanTarget.Apps(apps, onProgress), mode, type)
                .await()
        } catch (e: Exception) {
            AvLogger.logE(TAG_SDK, "An error during custom apps scan", e)
            scanError(e)
        }
    }

    /**
     * Called by the scan request manager for each queued request, as registered in initialiseSdk.
     * Batch targets prepare a scanner, run scanAndWaitForResult and reset the scanner in finally.
     * Single-file and single-app targets go straight to scanSingle with no preparation or reset,
     * and the type argument is not passed to them.
     */
    suspend fun executeScan(
        target: ScanTarget,
        mode: ScanMode,
        type: ScanResultType
    ): ScanResult {
        return when (target) {
            is ScanTarget.SingleFile -> {
                fileScanner.scanSingle(target.file, mode)
            }

            is ScanTarget.Directory -> {
                // Sets the directory on fileScanner before scanning. The reset in finally clears
                // it even when the scan throws or is cancelled, so the next queued request does
                // not start from this target.
                fileScanner.prepareTargetDirScan(target.file, mode)
                try {
                    fileScanner.scanAndWaitForResult(mode, type, target.onProgress)
                } finally {
                    fileScanner.resetScanState()
                }
            }

            is ScanTarget.Files -> {
                // Loads the explicit file list into fileScanner. This target shares the scanner
                // and its reset with the directory case.
                fileScanner.prepareFilesForScan(target.files)
                try {
                    fileScanner.scanAndWaitForResult(mode, type, target.onProgress)
                } finally {
                    fileScanner.resetScanState()
                }
            }

            is ScanTarget.All -> {
                // The full scan needs no preparation or reset step here, unlike the file and app
                // batch cases.
                val result = allScanner.scanAndWaitForResult(
                    mode,
                    type,
                    target.onProgress
                )
                AvLogger.logD(TAG_SDK, "got result = $result")
                result
            }

            is ScanTarget.SingleApp -> {
                appScanner.scanSingle(target.appInfo, mode)
            }

            is ScanTarget.Apps -> {
                // Puts appScanner into app-list mode with the given entries. resetScanState in
                // finally undoes it whether the scan succeeds, fails or is cancelled.
                appScanner.activateAppListMode(target.appInfos)
                try {
                    appScanner.scanAndWaitForResult(
                        mode,
                        type,
                        target.onProgress
                    )
                } finally {
                    appScanner.resetScanState()
                }
            }

            is ScanTarget.InstalledApps -> {
                // Same sequence as the Apps case, but the scanner is put into installed-apps mode
                // instead of being given a list.
                appScanner.activateInstalledAppsMode()
                try {
                    appScanner.scanAndWaitForResult(
                        mode,
                        type,
                        target.onProgress
                    )
                } finally {
                    appScanner.resetScanState()
                }
            }
        }
    }

    /**
     * The guard runs before switching to IO and throws OtherScanIsInProgress while any scanner is
     * busy, so nothing is deleted in that case.
     */
    override suspend fun dropCache() {
        assertNoScanIsInProgress()
        withContext(Dispatchers.IO) {
            // Signature updates are cancelled before the local data is deleted. Logs are cleared,
            // then the scan database, threats, quarantine and stored scan results are removed, and
            // the logger is initialised again last so logging still works afterwards.
            cancelUpdateSignatures()
            AvLogger.clearLogs()
            scanRepository.deleteLocalDb()
            threatRepository.deleteThreats()
            quarantineRepository.deleteQuarantine()
            scanResultRepository.clearAllScanResults()
            AvLogger.initialize(applicationContext)
        }
    }

    override suspend fun getScanResultById(id: String): ScanResult.Success? {
        AvLogger.logD(TAG_SDK, "getScanResultById, id = $id")
        // Returns null when the repository has no successful result stored under this id.
        return scanResultRepository.getScanResultById(id)
    }

    /**
     * The version is read through a Context extension. initialiseSdk logs this value at startup.
     */
    override fun getVersion(): String = applicationContext.getSdkVersion()
    override suspend fun enableLogToFile(isEnabled: Boolean, fileSizeLimit: Long) =
        AvLogger.enableLogToFile(isEnabled, fileSizeLimit)

    /**
     * Runs the log file lookup on the IO dispatcher.
     */
    override suspend fun getLogFile(): File = withContext(Dispatchers.IO) {
        AvLogger.getLogFile()
    }

    override suspend fun enableTestMode(isEnabled: Boolean) {
        // Signatures and cache are wiped only when the mode actually changes. Calling with the
        // current value just rewrites the preference. Because dropCache runs first, switching
        // modes during a scan throws before the signatures are deleted or the preference is saved.
        if (isTestModeEnabled() != isEnabled) {
            dropCache()
            signaturesRepository.deleteSignatures()
        }
        configurationPrefs.enableTestMode(isEnabled)
        AvLogger.logI(TAG_SDK, "Test mode enabled: $isEnabled")
    }

    override fun isTestModeEnabled(): Boolean = configurationPrefs.isTestModeEnabled()

    /**
     * Runs on IO. A MaliciousFile is recovered from quarantine before the threat is recorded in
     * the ignore list; any other kind of threat goes straight to the ignore list.
     */
    override suspend fun addThreatToIgnoreList(detectedThreat: DetectedThreat) =
        withContext(Dispatchers.IO) {
            if (scanConfigurationProvider.getScannerConfiguration().enableAutoQuarantine) {
                if (detectedThreat is DetectedThreat.MaliciousFile) {
                    recoverFileFromQuarantine(detectedThreat)
                }
            }
            if (detectedThreat is DetectedThreat.MaliciousFile) {
                recoverFileFromQuarantine(detectedThreat)
            }
            threatRepository.addToIgnoreList(detectedThreat)
        }

    override suspend fun addThreatToIgnoreList(path: String): Boolean {
        // The lookup order is set by findThreatByPath. True only means a stored threat was found
        // and the ignore call returned; false means no storage holds the path.
        val detectedThreat = findThreatByPath(path) ?: return false
        addThreatToIgnoreList(detectedThreat)
        return true
    }

    /**
     * Recovery runs before the ignore-list write. If recovery throws, the threat is not added to
     * the ignore list.
     */
    override suspend fun recoverAndIgnoreFileFromQuarantine(detectedThreat: DetectedThreat.MaliciousFile) =
        withContext(Dispatchers.IO) {
            quarantineRepository.recoverFromQuarantine(detectedThreat)
            threatRepository.addToIgnoreList(detectedThreat)
        }

    override suspend fun recoverAndIgnoreFileFromQuarantine(path: String): Boolean {
        // Only the quarantine is searched, so a path known only as a detected or ignored threat
        // returns false.
        val item = quarantineRepository.getQuarantinedByPath(path) ?: return false
        recoverAndIgnoreFileFromQuarantine(item)
        return true
    }

    /**
     * Runs the quarantine deletion on the IO dispatcher.
     */
    override suspend fun deleteFromQuarantine(detectedThreat: DetectedThreat) =
        withContext(Dispatchers.IO) {
            quarantineRepository.deleteQuarantineRecover(detectedThreat)
        }

    override suspend fun deleteFromFileSystem(detectedThreat: DetectedThreat): Boolean =
        threatRepository.deleteItem(detectedThreat)

    override suspend fun deleteFromFileSystem(path: String): Boolean {
        // Only detected threats are searched. False means either that the path is unknown or that
        // the repository reported a failed delete.
        val item = threatRepository.getThreatByPath(path) ?: return false
        return deleteFromFileSystem(item)
    }

    override suspend fun deleteFromQuarantine(path: String): Boolean {
        val item = quarantineRepository.getQuarantinedByPath(path) ?: return false
        // The delete call returns nothing to report on, so true only confirms that the path was
        // found in quarantine.
        deleteFromQuarantine(item)
        return true
    }

    /**
     * quarantineThreats returns a Flow of per-threat results rather than a single combined
     * outcome.
     */
    override suspend fun quarantineSingleThreat(detectedThreat: DetectedThreat): QuarantineResult =
        quarantineRepository.quarantineSingleThreat(detectedThreat)

    override suspend fun quarantineThreats(detectedThreats: List<DetectedThreat>): Flow<QuarantineResult> =
        quarantineRepository.quarantineThreats(detectedThreats)

    override suspend fun quarantineSingleThreat(path: String): Boolean {
        // The QuarantineResult from quarantineSingleThreat is discarded, so a true return says
        // nothing about whether quarantining succeeded.
        val item = threatRepository.getThreatByPath(path) ?: return false
        quarantineSingleThreat(item)
        return true
    }

    /**
     * Unlike recoverAndIgnoreFileFromQuarantine, this recovers the file without adding it to the
     * ignore list.
     */
    override suspend fun recoverFileFromQuarantine(detectedThreat: DetectedThreat.MaliciousFile) =
        quarantineRepository.recoverFromQuarantine(detectedThreat)

    override suspend fun recoverFileFromQuarantine(path: String): Boolean {
        // Only the quarantine is searched for the path.
        val item = quarantineRepository.getQuarantinedByPath(path) ?: return false
        recoverFileFromQuarantine(item)
        return true
    }

    /**
     * Runs the removal on the IO dispatcher.
     */
    override suspend fun removeThreatFromIgnoreList(detectedThreat: DetectedThreat) =
        withContext(Dispatchers.IO) {
            threatRepository.removeItemFromIgnoreList(detectedThreat)
        }

    override suspend fun removeThreatFromIgnoreList(path: String): Boolean {
        // Loads the whole ignore list and scans it for the path. The first entry with an equal
        // path is the one removed.
        val item = ignoredThreatsList().firstOrNull { it.path == path } ?: return false
        removeThreatFromIgnoreList(item)
        return true
    }

    /** Returns stored [DetectedThreat] from whichever storage holds this path. */
    private suspend fun findThreatByPath(path: String): DetectedThreat? {
        // The first store that holds the path wins. A path held in both quarantine and detected
        // threats therefore resolves to the quarantined record.
        quarantineRepository.getQuarantinedByPath(path)?.let { return it }
        threatRepository.getThreatByPath(path)?.let { return it }
        return ignoredThreatsList().firstOrNull { it.path == path }
    }

    /**
     * Runs the removal on the IO dispatcher.
     */
    override suspend fun removeThreatFromRecoverList(detectedThreat: DetectedThreat) = withContext(Dispatchers.IO) {
        quarantineRepository.deleteThreatFromRecoverList(detectedThreat)
    }

    /**
     * Reads every stored detected threat on the IO dispatcher.
     */
    override suspend fun getAllDetectedThreats(): List<DetectedThreat> = withContext(Dispatchers.IO) {
        threatRepository.getAllDetectedThreats()
    }

    override suspend fun ignoredThreatsList(): List<DetectedThreat> = withContext(Dispatchers.IO) {
        // toList turns the repository result into a List before the entire list is logged at debug
        // level.
        threatRepository.getIgnoredThreats().toList().also {
            AvLogger.logD(TAG_SDK, "Detected ignored threats: $it")
        }
    }

    /**
     * Returns only MaliciousFile entries, as fixed by the declared return type.
     */
    override suspend fun quarantineList(): List<DetectedThreat.MaliciousFile> =
        withContext(Dispatchers.IO) {
            quarantineRepository.getQuarantinedFiles()
        }

    /**
     * The single point where scan exceptions are turned into results. The exception is kept inside
     * ScanResult.Error for the caller.
     */
    private fun scanError(e: Exception): ScanResult {
        return ScanResult.Error(e)
    }

    /** Asserts that storage permission is granted and that the scan runs on a worker thread. */
    private fun assertScanRequirementsFulfilled() {
        assertStoragePermissionsGranted()
        ThreadAsserter.assertScanIsOnWorkerThread()
    }

    /** Asserts that no scans are currently running. Used by [dropCache]. */
    private fun assertNoScanIsInProgress() {
        if (isScanInProgress()) {
            throw OtherScanIsInProgress()
        }
    }

    private fun assertStoragePermissionsGranted() {
        // The permission manager decides how a missing grant is reported. This call is made
        // outside the try in every scan method.
        permissionManager.assertStoragePermissionGranted()
    }

    /**
     * Shuts down the scanner and releases all resources.
     * Requests cancellation of ongoing scans and signature updates, then releases the signatures,
     * the dependency container, the permission manager and the scan request manager.
     */
    override suspend fun releaseScanner() {
        // The order is scans first, then signature updates, then the repositories and the
        // container. This means nothing still running is left using a component that has already
        // been released; the scans are awaited until they have stopped.
        cancelAllScans().await()
        cancelUpdateSignatures()
        signaturesRepository.release()
        ServiceLocator.release()
        permissionManager.release()
        // The scan request manager is released after the cancellations launched in its scopes have
        // been awaited above.
        scanRequestManager.release()
    }

    /**
     * The cancellations are started concurrently. appScanner and fileScanner each get cancelScan
     * twice, once in the normal scope and once in the realtime scope, so both kinds of queued scan
     * are covered.
     */
    override suspend fun cancelAllScans(): Deferred<Unit> {
        val cancelAll = scanRequestManager.coroutineScope.async {
            allScanner.cancelScan()
        }
        val cancelApps = scanRequestManager.coroutineScope.async {
            appScanner.cancelScan()
        }
        val cancelFile = scanRequestManager.coroutineScope.async {
            fileScanner.cancelScan()
        }
        val cancelAppRealtime = scanRequestManager.realtimeScope.async {
            appScanner.cancelScan()
        }
        val cancelFileRealtime = scanRequestManager.realtimeScope.async {
            fileScanner.cancelScan()
        }
        // The returned Deferred completes only after all five cancellations finish. A caller that
        // needs every scanner stopped must await it, as releaseScanner does.
        return scanRequestManager.coroutineScope.async {
            // awaitAll fails as soon as any one cancellation fails, and the returned Deferred then
            // completes with that exception.
            awaitAll(
                cancelAll,
                cancelApps,
                cancelFile,
                cancelAppRealtime,
                cancelFileRealtime,
            )
            Unit
        }
    }

    /**
     * Holds a CoreAntivirusSdk and forwards invoke to its executeScan. The nullable ScanResult?
     * return type only widens executeScan's non-null result.
     */
    class InitialiseSdk2 internal constructor(private val receiver: CoreAntivirusSdk) {
        suspend operator fun invoke(target: ScanTarget, mode: ScanMode, resultType: ScanResultType): ScanResult? = with(receiver) { executeScan(target, mode, resultType) }
    }

    /**
     * Forwards to executeScan in the same way as InitialiseSdk2.
     */
    class InitialiseSdk3 internal constructor(private val receiver: CoreAntivirusSdk) {
        suspend operator fun invoke(target: ScanTarget, mode: ScanMode, resultType: ScanResultType): ScanResult? = with(receiver) { executeScan(target, mode, resultType) }
    }

    /**
     * Forwards to executeScan in the same way as InitialiseSdk2.
     */
    class InitialiseSdk5 internal constructor(private val receiver: CoreAntivirusSdk) {
        suspend operator fun invoke(target: ScanTarget, mode: ScanMode, resultType: ScanResultType): ScanResult? = with(receiver) { executeScan(target, mode, resultType) }
    }

    /**
     * Forwards to executeScan in the same way as InitialiseSdk2.
     */
    class InitialiseSdk6 internal constructor(private val receiver: CoreAntivirusSdk) {
        suspend operator fun invoke(target: ScanTarget, mode: ScanMode, resultType: ScanResultType): ScanResult? = with(receiver) { executeScan(target, mode, resultType) }
    }

    /**
     * Wraps a plain progress callback behind a suspend invoke. The callback itself never suspends.
     */
    class ExecuteScanProgress internal constructor(
        private val onProgress: (ScanProgress) -> Unit,
    ) {
        suspend operator fun invoke(progress: ScanProgress) = onProgress(progress)
    }

    /**
     * Calls AvLogger.getLogFile on the caller's dispatcher, unlike getLogFile above, which
     * switches to IO first.
     */
    class GetLogFile internal constructor() {
        suspend operator fun invoke(): File? = AvLogger.getLogFile()
    }

    class CancelAllScans internal constructor(
        private val cancelAll: Deferred<Unit>,
        private val cancelApps: Deferred<Unit>,
        private val cancelFile: Deferred<Unit>,
        private val cancelAppRealtime: Deferred<Unit>,
        private val cancelFileRealtime: Deferred<Unit>,
    ) {
        /**
         * joinAll waits for all five jobs but does not rethrow their failures, unlike the awaitAll
         * used in cancelAllScans.
         */
        suspend operator fun invoke() = joinAll(
            cancelAll, cancelApps, cancelFile, cancelAppRealtime, cancelFileRealtime,
        )
    }

    companion object {
        /**
         * The tag passed to every AvLogger call in this class.
         */
        const val TAG_SDK = "CyvoRioAntivirusSdk"

        @AnyThread
        fun provide(): PWEndpointSDK = ServiceLocator.provideSdk()
    }
}
