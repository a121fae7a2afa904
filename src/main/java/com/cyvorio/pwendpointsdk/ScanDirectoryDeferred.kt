/*
 * Wraps one directory entry and its scan settings so the scan can run later as a suspending call.
 * On invoke, a regular file gives a one-element list from scanFile, and a directory gives whatever
 * scanDirectory returns. The path, name, app flag and hash provider reach Signature unchanged.
 */
package com.cyvorio.pwendpointsdk

import com.cyvorio.pwendpointsdk.util.OnlineAsyncScanHashProvider
import java.io.File

internal class ScanDirectoryDeferred(
    private val file: File,
    private val signature: Signature,
    private val originalPath: String,
    private val filename: String,
    private val isApp: Boolean,
    private val hashProvider: OnlineAsyncScanHashProvider
) {

    // Scans a single directory entry: files directly, directories recursively
    suspend operator fun invoke(): List<ScanFileResult> {
        return when {
            file.isFile -> {
                listOf(
                    signature.scanFile(
                        file = file,
                        originalPath = originalPath,
                        entryName = filename,
                        isApp = isApp,
                        hashProvider = hashProvider
                    )
                )
            }
            file.isDirectory -> {
                signature.scanDirectory(
                    directory = file,
                    originalPath = originalPath,
                    filename = filename,
                    isApp = isApp,
                    hashProvider = hashProvider
                )
            }
            else -> {
                // A path that is neither a file nor a directory, such as one that no longer
                // exists, gives an empty result rather than an error.
                listOf()
            }
        }
    }
}
