/*
 * Pairs a zip entry with the file it is written to.
 */
package com.cyvorio.pwendpointsdk.util

import java.io.File
import java.util.zip.ZipEntry

internal data class ZipIO(
    val entry: ZipEntry,
    val output: File
)
