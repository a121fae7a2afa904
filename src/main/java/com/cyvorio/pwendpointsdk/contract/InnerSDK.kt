package com.cyvorio.pwendpointsdk.contract

import android.content.pm.ApplicationInfo
import java.io.File

/**
 * Inner SDK Interface - programmatic scanning API
 * 
 * This interface provides:
 * - Fine-grained scan operations (file, app, multiple apps, all)
 * - Progress callbacks for the multi-item scans
 * - All scanning methods suspend and return results directly
 */
interface InnerSDK {
    
    /**
     * Scans an installed app for malicious content.
     * 
     * @param entry Info about the app to scan
     * @param mode Scan intensity level
     * @param type Expected result format
     * @return Scan result
     */
    suspend fun scanApp(
        entry: ApplicationInfo,
        mode: ScanMode = ScanMode.DEFAULT,
        type: ScanResultType
    ): ScanResult?
    
    /**
     * Scans a file for malicious content.
     * 
     * @param file File to scan
     * @param mode Scan intensity level
     * @param type Expected result format
     * @return Scan result
     */
    suspend fun scanFile(
        file: File,
        mode: ScanMode = ScanMode.DEFAULT,
        type: ScanResultType
    ): ScanResult?

    /**
     * Scans multiple apps for malicious content.
     *
     * @param apps List of app information to scan
     * @param mode Scanning mode (default: DEFAULT)
     * @param type Expected result format
     * @param onProgress Callback for progress updates
     * @return Scan result
     */
    suspend fun scanApps(
        apps: List<ApplicationInfo>,
        mode: ScanMode = ScanMode.DEFAULT,
        type: ScanResultType,
        onProgress: suspend (ScanProgress) -> Unit,
    ): ScanResult?


    /**
     * Scans all installed apps and common locations for malicious content.
     *
     * @param mode Scanning mode (default: DEFAULT)
     * @param type Expected result format
     * @param onProgress suspend callback for progress updates
     * @return Scan result
     */
    suspend fun scanAll(
        mode: ScanMode = ScanMode.DEFAULT,
        type: ScanResultType,
        onProgress: suspend (ScanProgress) -> Unit
    ): ScanResult?

    /**
     * Scans all installed apps for malicious content.
     *
     * @param mode Scanning mode (default: DEFAULT)
     * @param type Expected result format
     * @param onProgress Callback for progress updates
     * @return Scan result
     */
    suspend fun scanInstalledApps(
        mode: ScanMode = ScanMode.DEFAULT,
        type: ScanResultType,
        onProgress: suspend (ScanProgress) -> Unit
    ): ScanResult?
}
