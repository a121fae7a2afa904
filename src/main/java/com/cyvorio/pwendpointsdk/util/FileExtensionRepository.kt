/*
 * Holds the file extensions the SDK matches on and helpers for temporary folders under
 * cacheDir/temp, including a delete that returns false without trying when the path is not a
 * directory.
 */
package com.cyvorio.pwendpointsdk.util

import android.content.Context
import java.io.File

object FileExtensionRepository {

    const val ZIP = "zip"
    const val APK = "apk"
    const val XAPK = "xapk"

    fun getTemporaryDirPath(context: Context, dirName: String): String {
        return File(context.cacheDir, "temp/${dirName}").absolutePath
    }

    fun deleteDirectoryTree(dir: File): Boolean {
        // Return if the directory was not created
        if (!dir.isDirectory) return false

        return dir.deleteDirectory()
    }
}
