package com.cyvorio.avsdk.util

import java.util.zip.ZipException

/**
 * Returns true when the [ZipException] message mentions the "CEN header" or the
 * "central directory" of the archive (case-insensitive).
 */
fun ZipException.isFileProtected(): Boolean {
    // A null message counts as not protected rather than throwing.
    val msg = message?.lowercase() ?: return false
    return "cen header" in msg || "central directory" in msg
}
