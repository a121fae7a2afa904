/*
 * Holds one scanned file with its distinct threats, detected file type and MD5 string.
 */
package com.cyvorio.pwendpointsdk

import com.cyvorio.pwendpointsdk.db.model.UniqueThreat
import com.cyvorio.pwendpointsdk.network.pojo.scan.FileType
import java.io.File

data class ScanFileResult(
    val file: File,
    val threats: Set<UniqueThreat>,
    val fileType: FileType,
    val md5: String
)
