/*
 * Scans Android applications for threats by supplying the app-specific steps to the generic
 * EntriesScanner flow. The list of apps to scan is empty until activateInstalledAppsMode or
 * activateAppListMode stores one, so call one of them before a scan. Each listed app first passes
 * the filters in allowEntryScanning. It is then resolved in order: apps marked clean, cached
 * threats, the ignore list, and finally a scan of the app's public APK file. The online variants
 * pass package names to the online scanner or scan repository, and cache clearing uses the same
 * absolute APK path that scanning uses as its cache key.
 */
package com.cyvorio.pwendpointsdk.scanner

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.cyvorio.pwendpointsdk.contract.DetectedThreat
import com.cyvorio.pwendpointsdk.contract.InvalidApplicationInfoException
import com.cyvorio.pwendpointsdk.contract.ScanEntry
import com.cyvorio.pwendpointsdk.contract.ScanMode
import com.cyvorio.pwendpointsdk.db.model.groupByPathToDetectedThreats
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.provider.ScanConfigurationProvider
import com.cyvorio.pwendpointsdk.repository.AuthTokenRepository
import com.cyvorio.pwendpointsdk.repository.ScanRepository
import com.cyvorio.pwendpointsdk.repository.ScanResultRepository
import com.cyvorio.pwendpointsdk.repository.ThreatRepository
import com.cyvorio.pwendpointsdk.scan.online.OnlineScanResult
import com.cyvorio.pwendpointsdk.signatures.SignaturesSynchronizer
import com.cyvorio.pwendpointsdk.util.AppDispatchers
import com.cyvorio.pwendpointsdk.util.OnlineAsyncScanHashProvider
import com.cyvorio.pwendpointsdk.util.ThreatValidator
import com.cyvorio.pwendpointsdk.util.isSystemApp
import com.cyvorio.pwendpointsdk.util.validatedPackageName
import java.io.File

internal class AppScanner(
    private val packageManager: PackageManager,
    private val appPackageName: String,
    scanRepository: ScanRepository,
    signaturesSynchronizer: SignaturesSynchronizer,
    threatRepository: ThreatRepository,
    threatValidator: ThreatValidator,
    dispatchers: AppDispatchers,
    configurationProvider: ScanConfigurationProvider,
    authTokenRepository: AuthTokenRepository,
    scanResultRepository: ScanResultRepository
) : EntriesScanner<ApplicationInfo>(
    threatRepository,
    threatValidator,
    signaturesSynchronizer,
    dispatchers,
    configurationProvider,
    authTokenRepository,
    scanRepository,
    scanResultRepository
) {
    /**
     * requireNotNull throws while the object is being built if simpleName is null.
     */
    override val tag: String = requireNotNull(AppScanner::class.simpleName)

    override val logPluralName: String = "apps"

    /**
     * Shared state read by getEntries; it holds whichever list an activate method set most
     * recently.
     */
    private var appList: List<ApplicationInfo> = emptyList()

    override fun getEntries(): List<ApplicationInfo> {
        return appList
    }

    /**
     * Matches the host app case-insensitively, so "Com.Example" and "com.example" are both
     * skipped; the configuration is read again on every call.
     */
    override fun allowEntryScanning(entry: ApplicationInfo): Boolean {
        if (appPackageName.equals(entry.packageName, ignoreCase = true)) {
            // Skip our own app
            return false
        }
        if (!getScannerConfiguration().shouldScanSystemApps && entry.isSystemApp()) {
            // Skip if configuration disallow scanning system apps
            return false
        }
        if (getScannerConfiguration().skipStrategy.shouldSkipApp(entry)) {
            return false
        }
        return true
    }

    /**
     * The order matters: a clean app returns before any cache lookup, and cached threats are
     * returned before the ignore list is checked.
     */
    override suspend fun scanForThreats(
        entry: ApplicationInfo,
        mode: ScanMode,
        hashProvider: OnlineAsyncScanHashProvider
    ): Set<DetectedThreat> {
        val packageName = entry.validatedPackageName()
        val scannedFilePath = entry.publicSourceDir
        // The public source dir is both the file that is scanned and the basis of the cache key,
        // so an app without one cannot be handled.
        if (scannedFilePath.isNullOrEmpty()) {
            throw InvalidApplicationInfoException("Unable to locate public source dir for $entry!")
        }
        // Skip apps already marked as clean
        if (threatRepository.isAppClean(packageName)) {
            AvLogger.logD(tag, "App $packageName skipped: isClean=true (scannedOnline=1, no threat record).")
            return emptySet()
        }
        // The absolute path is the key for the cache and ignore-list lookups and must match the
        // path that clearEntriesCache builds.
        val file = File(scannedFilePath)
        val filePath = file.absolutePath
        if (threatRepository.hasCachedThreats(packageName, filePath)) {
            AvLogger.logV(tag, "Returning threats from cache for $packageName.")
            // Retrieve threats from cache (excluding ignored threats)
            return threatRepository.getNotIgnoredCachedThreats(packageName).toSet()
        }
        if (threatRepository.isOnIgnoreList(packageName, filePath)) {
            return emptySet()
        }
        AvLogger.logV(tag, "App $packageName scan started...")
        val results = scanRepository.scan(file, packageName, true, mode, hashProvider)
            .toMutableList()
        // Raw scan results are grouped by file path into one DetectedThreat per path.
        return results.groupByPathToDetectedThreats()
    }

    override suspend fun performOnlineScan(
        mode: ScanMode,
        onlineScanner: OnlineScanner,
        onProgress: suspend (OnlineScanResult) -> Unit
    ): OnlineScanResult {
        AvLogger.logD(tag, "Scan apps online started...")
        return onlineScanner.checkOnline(mode, true, onProgress)
    }

    override suspend fun performOnlineScan(
        entry: ApplicationInfo,
        mode: ScanMode
    ): OnlineScanResult {
        AvLogger.logD(tag, "Scan app online started...")
        return scanRepository.checkAppOnline(entry.validatedPackageName(), mode)
    }

    /**
     * Sends only package names, so the online check identifies apps by name rather than by APK
     * file.
     */
    override suspend fun performOnlineScan(
        entries: List<ApplicationInfo>,
        mode: ScanMode,
        onProgress: suspend (Int, Int) -> Unit
    ): OnlineScanResult {
        AvLogger.logD(tag, "Scan apps online started...")
        val appsList = entries.map { it.validatedPackageName() }
        return scanRepository.checkAppsOnline(
            appsList,
            mode,
            onProgress
        )
    }

    override suspend fun stopProducer(onlineScanner: OnlineScanner) {
        onlineScanner.stopAppProducer()
    }

    /**
     * Each entry must be a ScanEntry.AppEntry; any other subtype makes the cast throw
     * ClassCastException.
     */
    override suspend fun clearEntriesCache(entries: Set<ScanEntry>) {
        entries.forEach { entry ->
            val file = File((entry as ScanEntry.AppEntry).applicationInfo.publicSourceDir)
            AvLogger.logD(tag, "Clear cache for entry: $file")
            threatRepository.clearEntryCache(file.absolutePath)
        }
    }

    fun activateInstalledAppsMode() {
        // This takes a snapshot at call time, so apps installed afterwards are not scanned until
        // this method is called again.
        appList = packageManager.getInstalledApplications(0)
    }

    /**
     * The given list is stored as-is and replaces any earlier selection.
     */
    fun activateAppListMode(appList: List<ApplicationInfo>) {
        this.appList = appList
    }

    /**
     * clearEntriesCache relies on entries built here being AppEntry.
     */
    override fun buildScanEntry(entry: ApplicationInfo): ScanEntry {
        return ScanEntry.AppEntry(entry)
    }

    override suspend fun finalizeScan(detectedThreats: Set<DetectedThreat>) {
        // Apps scan doesn't require special finalization
    }
}
