/*
 * Carries one hash found during a scan, with where it came from and its kind.
 */
package com.cyvorio.pwendpointsdk.util

import com.cyvorio.pwendpointsdk.network.pojo.scan.FileType

internal data class HashedFile(
    val md5: String,
    val entryName: String,
    val filePath: String,
    val isApp: Boolean,
    val fileType: FileType,
    val nestedEntryPath: String
)
