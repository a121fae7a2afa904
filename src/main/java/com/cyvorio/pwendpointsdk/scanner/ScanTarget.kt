package com.cyvorio.pwendpointsdk.scanner

import android.content.pm.ApplicationInfo

import com.cyvorio.pwendpointsdk.contract.ScanProgress

import java.io.File

/**
 * Represents the target of a scanning operation
 *
 * ## App Scanning Variants
 * - [SingleApp] - Single app scan
 * - [Apps] - Batch app scanning with progress callback (suspend function)
 * - [InstalledApps] - Installed app scanning with progress callback (suspend function)
 *
 * ## File Scanning Variants
 * - [SingleFile] - Single file scan
 * - [Files] - Batch file scanning with progress callback
 * - [Directory] - Directory scanning with progress callback (suspend function)
 * - [All] - Full scan with progress callback (suspend function)
 */
sealed class ScanTarget {

    // ==================== File Scanning APIs ====================

    /**
     * Scan a single file
     *
     * Note: This variant does not have a progress callback.
     * For progress tracking, use [Files] with a single-element list instead.
     *
     * @param file File to scan
     */
    data class SingleFile(val file: File) : ScanTarget()

    /**
     * Scan multiple files
     *
     * @param files List of files to scan
     * @param onProgress Progress callback
     */
    data class Files(
        val files: List<File>,
        val onProgress: (ScanProgress) -> Unit
    ) : ScanTarget()

    /**
     * Scan all files in a directory
     *
     * @param file Directory to scan
     * @param onProgress Progress callback (suspend function)
     */
    data class Directory(
        val file: File,
        val onProgress: suspend (ScanProgress) -> Unit
    ) : ScanTarget()

    /**
     * Scan all files in the system
     *
     * @param onProgress Progress callback (suspend function)
     */
    data class All(
        val onProgress: suspend (ScanProgress) -> Unit
    ) : ScanTarget()

    // ==================== App Scanning APIs ====================

    /**
     * Scan a single app
     *
     * Note: This variant does not have a progress callback.
     * For progress tracking, use [Apps] with a single-element list instead.
     *
     * @param appInfo Application info to scan
     */
    data class SingleApp(val appInfo: ApplicationInfo) : ScanTarget()

    /**
     * Scan specific apps
     *
     * @param appInfos Applications to scan
     * @param onProgress Progress callback (suspend function)
     */
    data class Apps(
        val appInfos: List<ApplicationInfo>,
        val onProgress: suspend (ScanProgress) -> Unit
    ) : ScanTarget()

    /**
     * Scan all installed apps
     *
     * @param onProgress Progress callback (suspend function)
     */
    data class InstalledApps(
        val onProgress: suspend (ScanProgress) -> Unit
    ) : ScanTarget()
}
