/*
 * Extracts the virusdatabase entry of a zip into a temp file beside the destination database, then
 * swaps it in by deleting the old database and renaming the temp file. The temp path comes from
 * unzipTempFile, which the download error path also deletes. Cancellation is checked just before
 * extraction.
 */
package com.cyvorio.pwendpointsdk.signatures

import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.util.ensureInsideDestination
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import net.lingala.zip4j.ZipFile

fun CoroutineScope.unzipDatabaseBlock(zipFile: File, destinationDatabaseFile: File) {
    AvLogger.logD("SignaturesSource", "Zip Worker: Unzipping Started")

    // Throws when the destination has no parent, because extraction needs that directory.
    val destinationFolder = requireNotNull(destinationDatabaseFile.parentFile)
    if (!destinationFolder.exists()) {
        destinationFolder.mkdirs()
    }
    destinationDatabaseFile.ensureInsideDestination(destinationFolder)
    val tempDbFile = destinationDatabaseFile.unzipTempFile()
    ZipFile(zipFile).use { zip ->
        if (zip.isEncrypted) {
            zip.setPassword("<zip-password>".toCharArray())
        }

        // A temp file left from an earlier run is removed first, and failing to delete it aborts
        // before extraction.
        if (tempDbFile.exists()) {
            val deleted = tempDbFile.delete()
            if (!deleted) error("Failed to delete temp database file")
        }

        val header = requireNotNull(zip.getFileHeader("virusdatabase")) {
            "virusdatabase file does not found in zip"
        }
        // Extract zip file to folder
        ensureActive()
        zip.extractFile(header, destinationFolder.path, tempDbFile.name)
    }

    // The old database is deleted only after extraction succeeds, so a failed or cancelled
    // extraction leaves it in place.
    if (destinationDatabaseFile.exists()) {
        val deleted = destinationDatabaseFile.delete()
        if (!deleted) error("Failed to delete existing database file")
    }

    val moved = tempDbFile.renameTo(destinationDatabaseFile)
    if (!moved) error("Failed to move temp DB into place")

    tempDbFile.delete()

    require(destinationDatabaseFile.exists()) { "Database file doesn't exist" }

    require(destinationDatabaseFile.isFile) { "Database file is corrupted and not a file" }
}

/** The file beside the database that the unzip writes before renaming it over the database. */
internal fun File.unzipTempFile(): File = File(path + ".tmp")
