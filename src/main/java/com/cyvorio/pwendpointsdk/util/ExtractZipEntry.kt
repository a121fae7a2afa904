/*
 * Writes one zip entry to disk once space for it has been reserved. If the written file is itself
 * a zip, it is unpacked into a sibling folder named after it, one level deeper. The reservation
 * loop polls every MEMORY_CHECK_INTERVAL milliseconds and ends only when space is granted or the
 * coroutine is cancelled. The caller's buffer is overwritten on every read.
 */
package com.cyvorio.pwendpointsdk.util

import com.cyvorio.pwendpointsdk.logger.AvLogger
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.extractZipEntry(
    diskSpaceMonitor: DiskSpaceMonitor,
    fileSize:Long,
    entry:ZipEntry,
    zip:ZipFile,
    entryFileDetail: EntryFileDetail,
    outputFile: File,
    timeout: Long,
    zipDepth: Int,
    maxZipDepth: Int,
    buffer: ByteArray
){
    var isSizeAvailable =  diskSpaceMonitor.reserveDiskSpace(fileSize)
    while (!isSizeAvailable ){
        // This loop has no other exit while space stays short, so cancellation is checked on each
        // pass.
        ensureActive()
        AvLogger.logW("FileExtensions", "Low memory, waiting before extracting ${entry.name}")
        delay(DiskSpaceMonitor.MEMORY_CHECK_INTERVAL)
        isSizeAvailable = diskSpaceMonitor.reserveDiskSpace(fileSize)
    }
    zip.getInputStream(entry).use { input ->
        FileOutputStream(outputFile).use { output ->
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                output.write(buffer, 0, read)
            }
        }
    }
    // Recorded before any nested unpacking, so it names the outer zip file even if that file is
    // deleted below.
    entryFileDetail.entryFileName = outputFile
    if (outputFile.extension.equals(FileExtensionRepository.ZIP, ignoreCase = true)) {
        // Example: out/a/b.zip is unpacked into out/a/b/.
        val nestedDestination = File(outputFile.parentFile, outputFile.nameWithoutExtension)
        nestedDestination.mkdirs()
        try {
            AvLogger.logV("FileExtensions", "Found nested zip: ${outputFile.name}")
            // Each nesting level passes zipDepth plus one, with the same maxZipDepth and the same
            // shared monitor.
            val nestedResult = outputFile.unzip(
                destinationFolder = nestedDestination,
                diskSpaceMonitor = diskSpaceMonitor,
                timeout = timeout,
                zipDepth = zipDepth + 1,
                maxZipDepth = maxZipDepth
            )
            when {
                !nestedResult.isFileCreated -> {
                    AvLogger.logE("FileExtensions", "Failed to extract nested zip: ${outputFile.name}")
                }

                else -> {
                    // The nested archive is deleted only after a successful unpack; after a
                    // failure or an exception it stays on disk.
                    outputFile.delete()
                }
            }
        } catch (e: Exception) {
            AvLogger.logE("FileExtensions", "Error extracting nested zip ${outputFile.name}", e)
        }
    }
}
