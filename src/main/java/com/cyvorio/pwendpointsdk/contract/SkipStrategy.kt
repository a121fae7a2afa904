package com.cyvorio.pwendpointsdk.contract

import android.content.pm.ApplicationInfo
import java.io.File

/**
 * Skip strategy for files and applications.
 * This offers a possibility for customization.
 */
interface SkipStrategy {

    /** Whether the file should be skipped during the scan.
     *
     * @param file file to check
     */
    fun shouldSkipFile(file: File) = false

    /** Whether the whole application should be skipped during the scan.
     *
     * @param appInfo application info
     */
    fun shouldSkipApp(appInfo: ApplicationInfo) = false

    /**
     * NONE overrides nothing, so every file and every application is scanned; implement this
     * interface and override either method to exclude items.
     */
    companion object {
        val NONE = object : SkipStrategy {}
    }
}
