/*
 * Provides File and ZipEntry helpers for listing, deleting, sizing and sharing files, and for
 * extracting or creating ZIP archives. The main path is unzip, which checks nesting depth and the
 * archive signature, then hands off to either the java.util.zip extractor or the zip4j extractor
 * for password-protected archives. The java.util.zip path and the pattern extractors vet each
 * entry with isValidEntryName, ensureInsideDestination and hasInvalidFilePath before anything is
 * written. Results flow back through the shared EntryFileDetail, whose isFileCreated flag reports
 * success. Only top-level unzip calls take a permit from UnzipSemaphores.semaphore.
 */
package com.cyvorio.pwendpointsdk.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.cyvorio.pwendpointsdk.logger.AvLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.withPermit
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod

private const val TAG = "FileExtensions"
private const val MAX_NAME_LENGTH = 240
private const val MAX_PATH_LENGTH = 4000

fun File.getFilesInDirectory(): List<File> {
    val fileList = mutableListOf<File>()
    recursiveTraversal(fileList)
    return fileList
}

/**
 * Depth-first walk that appends every non-directory entry to the caller's list. If listFiles
 * returns null (not a directory, or unreadable), nothing is added.
 */
fun File.recursiveTraversal(fileList: MutableList<File>) {
    listFiles()?.forEach { file ->
        if (file.isDirectory) {
            file.recursiveTraversal(fileList)
        } else {
            fileList.add(file)
        }
    }
}


internal suspend fun File.unzip(
    destinationFolder: File,
    diskSpaceMonitor: DiskSpaceMonitor,
    timeout: Long = 4000, // Default timeout of 4000ms
    zipDepth: Int = 0,
    maxZipDepth: Int = 2,
    containProtectedFiles: Boolean = false
): EntryFileDetail = withContext(Dispatchers.IO) {
    val entryFileDetail = EntryFileDetail()
    // Exceeding the depth limit is reported as success without extracting anything. For example,
    // with maxZipDepth 2, a call at depth 3 returns at once with isFileCreated true.
    if (zipDepth > maxZipDepth) {
        AvLogger.logE(TAG, "Maximum nested zip depth reached for $name")
        entryFileDetail.isFileCreated = true
        return@withContext entryFileDetail
    }
    if (!destinationFolder.exists()) {
        destinationFolder.mkdirs()
    }
    // A missing file, one shorter than 4 bytes, or one without the ZIP signature returns a fresh
    // EntryFileDetail untouched.
    return@withContext if (!isValidZip()) entryFileDetail else {
        // Only depth-0 calls acquire a permit from the shared semaphore, so concurrent top-level
        // extractions are limited by its permit count. Calls at greater depth run without one.
        if (zipDepth == 0) {
            UnzipSemaphores.semaphore.withPermit {
                if (containProtectedFiles) {
                    performProtectedUnzip(entryFileDetail, destinationFolder)
                } else {
                    performUnzip(
                        entryFileDetail,
                        destinationFolder,
                        diskSpaceMonitor,
                        timeout,
                        zipDepth,
                        maxZipDepth
                    )
                }
            }
        } else {
            if (containProtectedFiles) {
                performProtectedUnzip(entryFileDetail, destinationFolder)
            } else {
                performUnzip(
                    entryFileDetail,
                    destinationFolder,
                    diskSpaceMonitor,
                    timeout,
                    zipDepth,
                    maxZipDepth
                )
            }
        }
    }
}

private suspend fun File.performUnzip(
    entryFileDetail: EntryFileDetail,
    destinationFolder: File,
    diskSpaceMonitor: DiskSpaceMonitor,
    timeout: Long,
    zipDepth: Int,
    maxZipDepth: Int
): EntryFileDetail = coroutineScope {
    val buffer = ByteArray(8192)
    var fileSize: Long
    // Starts true and is set false by any entry that times out or throws. A later successful entry
    // does not reset it, so one failure marks the whole archive.
    var fileCreated = true

    try {
        ZipFile(this@performUnzip).use { zip ->
            for (entry in zip.entries().asSequence()) {
                ensureActive()
                if (entry.isDirectory) continue

                if (!entry.isValidEntryName()) {
                    AvLogger.logE(
                        TAG, "Skipping ${entry.name}: invalid or too long name"
                    )
                    continue
                }
                val outputFile = File(destinationFolder, entry.name)
                // Throws IOException for a path that escapes the destination. This call sits
                // outside the per-entry try, so it aborts the loop and is handled by the outer
                // catch, which sets isFileCreated false.
                outputFile.ensureInsideDestination(destinationFolder)
                if (outputFile.hasInvalidFilePath(destinationFolder)) {
                    AvLogger.logE(
                        TAG, "Skipping ${entry.name}: parent path contains a file"
                    )
                    continue
                }

                val parentDir = outputFile.parentFile
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs()
                }

                // Entries whose size is unknown (reported as -1) or zero are assumed to be 32768
                // bytes (8192 * 4). This estimate is handed to extractZipEntry and released again
                // in the finally block.
                fileSize = if (entry.size > 0L) entry.size else buffer.size.toLong() * 4

                try {
                    withTimeout(timeout) {
                        extractZipEntry(
                            diskSpaceMonitor,
                            fileSize,
                            entry,
                            zip,
                            entryFileDetail,
                            outputFile,
                            timeout,
                            zipDepth,
                            maxZipDepth,
                            buffer
                        )
                    }
                } catch (e: TimeoutCancellationException) {
                    fileCreated = false
                    AvLogger.logE(TAG, "Timeout while processing ${entry.name}", e)
                } catch (e: Exception) {
                    fileCreated = false
                    AvLogger.logE(TAG, "Failed to unzip ${entry.name}: $e", e)
                } finally {
                    // Runs for every entry that reaches extraction, whether it succeeded, failed
                    // or timed out.
                    diskSpaceMonitor.releaseDiskSpace(fileSize)
                }
            }
            entryFileDetail.isFileCreated = fileCreated
        }
    } catch (ze: ZipException) {
        // A ZipException, for example from opening a corrupt archive, propagates to the caller
        // instead of being turned into a false flag.
        throw ze
    } catch (e: Exception) {
        entryFileDetail.isFileCreated = false
        AvLogger.logE(TAG, "unable to unzip: $e", e)
    }

    entryFileDetail
}

private fun File.performProtectedUnzip(
    entryFileDetail: EntryFileDetail,
    destinationFolder: File
): EntryFileDetail {
    try {
        // No password is set on the zip4j ZipFile before extraction. A failure on one header is
        // logged and skipped, and the result is still true; only a failure reading the headers
        // gives false.
        val zipFile = net.lingala.zip4j.ZipFile(this)
        zipFile.fileHeaders?.forEach { fileHeader ->
            try {
                zipFile.extractFile(fileHeader, destinationFolder.path)
            } catch (ze: Exception) {
                AvLogger.logE(TAG, "File unzip failed: ${fileHeader.fileName}, error: $ze")
            }
        }
        entryFileDetail.isFileCreated = true
    } catch (e: Exception) {
        entryFileDetail.isFileCreated = false
        AvLogger.logE(TAG, "Skipping $name, invalid zip: $e")
    }
    return entryFileDetail
}

/**
 * Walks up from the entry's parent until it reaches destinationFolder, reporting true if any
 * ancestor exists as a regular file. For example, for entry a/b.txt, a non-directory at
 * destination/a blocks it. The stop uses File equality, which compares path strings rather than
 * canonical paths.
 */
fun File.hasInvalidFilePath(destinationFolder: File): Boolean {
    var parentDir: File? = this.parentFile

    while (parentDir != null && parentDir != destinationFolder) {
        if (parentDir.exists() && !parentDir.isDirectory) {
            return true
        }
        parentDir = parentDir.parentFile
    }

    return false
}

fun ZipEntry.isValidEntryName(): Boolean {
    val name = name

    // Rejects absolute names and any name containing two dots in a row, so both dir/../x and a..b
    // are refused.
    if (name.startsWith("/") || name.contains("..")) return false
    if (name == "." || name == "./") return false
    // Backslashes and empty path segments such as a//b are refused.
    if (name.contains('\\') || name.contains("//")) return false

    if (name.length > MAX_NAME_LENGTH) return false
    val segments = name.split('/')
    if (segments.any { it.length > MAX_PATH_LENGTH }) return false

    return true
}

fun File.isZipGreaterThanSizeLimit(sizeLimitBytes: Long): Boolean {
    val fileSizeBytes = this.length()
    return fileSizeBytes > sizeLimitBytes
}

/**
 * Returns true if the absolute path starts with one of the listed directory prefixes or the file
 * name starts with one of the name prefixes.
 */
fun File.isSystemZipFile(): Boolean {
    val systemDirectories = arrayOf("/system/", "/vendor/", "/oem/")
    val systemFilePrefixes = arrayOf("system-", "vendor-", "oem-")
    systemDirectories.forEach {
        if (this.absolutePath.startsWith(it)) return true
    }
    systemFilePrefixes.forEach {
        if (this.name.startsWith(it)) return true
    }
    return false
}

fun File.isValidZip(): Boolean {
    if (!exists() || length() < 4) {
        return false
    }

    // readInt reads the first four bytes big-endian. They must equal the signature that begins a
    // ZIP local file header. Read errors are logged and treated as not a ZIP.
    return try {
        RandomAccessFile(path, "r").use { raf ->
            val signature = raf.readInt().toLong()
            signature == 0x504B0304L
        }
    } catch (e: Exception) {
        AvLogger.logE(TAG, "Error occurred during zip validity check.", e)
        false
    }
}


fun File.getNormalisedExtension(): String {
    return extension.lowercase(Locale.ROOT)
}

fun File.isZipFile(): Boolean {
    // Requires both the content signature and an extension containing "zip" after lowercasing. For
    // example, ARCHIVE.ZIP passes, and so does any extension such as zipx that contains it.
    return isValidZip() && getNormalisedExtension().contains("zip")
}

/**
 * A path that does not exist counts as deleted. Children are removed first, and the walk stops at
 * the first failure so the directory itself is not attempted.
 */
fun File.deleteRecursive(): Boolean {
    if (!this.exists()) return true
    var success = true
    if (this.isDirectory) {
        val children = listFiles()
        if (children != null) {
            for (file in children) {
                success = file.deleteRecursive()
                if (!success) {
                    break
                }
            }
        }
    }
    return success && this.delete()
}

/**
 * Adds this file or directory to the archive at zipFile, encrypted with ZIP standard encryption
 * under the given password.
 */
fun File.zipFileWithPassword(zipFile: File, password: String) {
    val zipFilePath = zipFile.absolutePath
    val listFile = arrayListOf<File>()
    listFile.add(this)
    try {
        val zFile = net.lingala.zip4j.ZipFile(zipFilePath)
        val zipParameters = ZipParameters()
        zipParameters.isEncryptFiles = true
        zipParameters.encryptionMethod = EncryptionMethod.ZIP_STANDARD
        zFile.setPassword(password.toCharArray())
        zFile.addFiles(listFile, zipParameters)
    } catch (e: ZipException) {
        AvLogger.logE(TAG, "Error occurred while zipping the file.", e)
    }
}

fun File.getZipFileUri(context: Context): Uri {
    // The authority is the app package name plus ".fileprovider". FileProvider throws
    // IllegalArgumentException if the file lies outside the paths that provider is configured to
    // share.
    return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", this)
}

fun File.getFileSize(): Long {
    var fileSizeInBytes: Long = 0
    try {
        // length() yields 0 for a missing file; an exception here is logged and also yields 0.
        fileSizeInBytes = this.length()
    } catch (e: Exception) {
        AvLogger.logE(TAG, "Error: $e", e)
    }
    return fileSizeInBytes
}

/**
 * Deletes a directory and all its contents recursively.
 * @return true if the directory and all its contents were successfully deleted, false otherwise.
 */
fun File.deleteDirectory(): Boolean {
    if (this.isDirectory) {
        this.listFiles()?.forEach { file ->
            file.deleteDirectory()
        }
    }
    return this.delete()
}

/**
 * Extracts files matching any of the given regex patterns from a zip file.
 *
 * @param destination The destination directory where files will be extracted.
 * @param patterns The regex patterns to match entry names.
 * @return A set of extracted [File] objects.
 * @throws IOException If an I/O error occurs.
 * @throws IllegalArgumentException If the file is not a zip file.
 */
@Throws(IOException::class)
fun File.extractFilesByPatternFromZip(
    destination: File,
    patterns: List<Regex>
): Set<File> {
    require(this.isValidZip()) { "File is not a zip file" }
    val extractedFiles = mutableSetOf<File>()

    // An entry path that escapes destination throws IOException from ensureInsideDestination and
    // stops the whole extraction. Files already written stay on disk.
    ZipFile(this).use { zipFile ->
        zipFile.entries().asSequence().forEach { entry ->
            if (!entry.isValidEntryName()) {
                AvLogger.logE(
                    TAG, "Skipping ${entry.name}: invalid or too long name"
                )
                return@forEach
            }
            // Regex.matches requires the pattern to match the entire entry name; for example,
            // .*\.log matches logs/a.log but not a.log.bak.
            if (patterns.any { pattern -> pattern.matches(entry.name) }) {
                val entryDestination = File(destination, entry.name)
                entryDestination.ensureInsideDestination(destination)
                if (entryDestination.hasInvalidFilePath(destination)) {
                    AvLogger.logE(
                        TAG, "Skipping ${entry.name}: parent path contains a file"
                    )
                    return@forEach
                }

                // Matching directory entries are created but not added to the result, so the set
                // holds only written files.
                if (entry.isDirectory) {
                    entryDestination.mkdirs()
                } else {
                    entryDestination.parentFile?.mkdirs()
                    zipFile.getInputStream(entry).use { input ->
                        FileOutputStream(entryDestination).use { output ->
                            input.copyTo(output)
                        }
                    }
                    extractedFiles.add(entryDestination)
                }
            }
        }
    }
    return extractedFiles
}

fun File.extractProtectedFilesByPatternFromZip(
    destination: File,
    patterns: List<Regex>
): Set<File> {
    // The require check throws IllegalArgumentException before the try, so a non-ZIP is not
    // swallowed like other errors.
    require(this.isValidZip()) { "File is not a zip file" }
    val extractedFiles = mutableSetOf<File>()
    try {
        val zipFile = net.lingala.zip4j.ZipFile(this)
        zipFile.fileHeaders?.filter { fileHeader ->
            patterns.any { pattern -> pattern.matches(fileHeader.fileName) }
        }?.forEach { fileHeader ->
            try {
                zipFile.extractFile(fileHeader, destination.path)
            } catch (ze: Exception) {
                AvLogger.logE(TAG, "File unzip failed: ${fileHeader.fileName}", ze)
            }
        }
        // The result is every file found under destination after extraction, including files that
        // were there beforehand, not just the matched headers.
        extractedFiles.addAll(destination.getFilesInDirectory())
    } catch (e: Exception) {
        AvLogger.logE(TAG, "Skipping $name, invalid zip: $e")
    }
    return extractedFiles
}

/**
 * Unlike getFilesInDirectory, this adds only entries for which isFile is true, and it returns an
 * empty list for a missing path or a non-directory.
 */
fun File.getFilesRecursive(): List<File> {
    val fileList = mutableListOf<File>()
    if (!this.exists() || !this.isDirectory) return fileList
    this.listFiles()?.forEach { file ->
        if (file.isFile) {
            fileList.add(file)
        } else if (file.isDirectory) {
            fileList.addAll(file.getFilesRecursive())
        }
    }
    return fileList
}

fun File.ensureInsideDestination(destination: File) {
    // Canonical paths resolve symlinks and any ".." segments before the comparison.
    val filePath = canonicalFile.path
    val destDirPath = destination.canonicalFile.path
    // Appending the separator keeps a sibling such as /data/out2 from passing for /data/out. The
    // destination path itself also fails this check.
    if (!filePath.startsWith(destDirPath + File.separator)) {
        throw IOException("Entry is outside of the target dir: ${destination.name}")
    }
}

fun randomName(): String {
    val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()
    val rnd = Random()
    val sb = StringBuilder(1_00_000 + rnd.nextInt(9_00_000))
    // The name is six uppercase letters drawn from 26, giving 308,915,776 possible names.
    repeat(6) {
        sb.append(chars[rnd.nextInt(chars.size)])
    }
    return sb.toString()
}
