package com.cyvorio.pwendpointsdk.network.pojo.scan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One hash sent to the online scan.
 */
@Serializable
data class ScanRequest(
    val md5: String,
    @SerialName("file_type") @Serializable(with = FileTypeSerializer::class) val fileType: FileType? = null,
)
