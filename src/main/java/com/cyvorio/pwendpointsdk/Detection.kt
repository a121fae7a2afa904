/*
 * Models a scan verdict as one of two cases, infected with a virus name or clean, each carrying
 * the file type, an online-scan flag and an MD5 string.
 */
package com.cyvorio.pwendpointsdk

import com.cyvorio.pwendpointsdk.network.pojo.scan.FileType

sealed class Detection {
    abstract val filetype: FileType
    abstract val isOnlineScanRequired: Boolean
    abstract val md5: String

    data class Infected(
        val virusName: String,
        override val filetype: FileType,
        override val isOnlineScanRequired: Boolean = false,
        override val md5: String = ""
    ) : Detection()

    data class Clean(
        override val filetype: FileType,
        override val isOnlineScanRequired: Boolean = false,
        override val md5: String = ""
    ) : Detection()
}
