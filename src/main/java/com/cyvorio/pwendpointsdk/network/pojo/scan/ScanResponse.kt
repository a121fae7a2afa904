/*
 * Holds one scan result decoded from JSON by kotlinx.serialization, mapping snake_case keys to
 * properties and using custom serializers for the file type and malware status.
 */
package com.cyvorio.pwendpointsdk.network.pojo.scan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only fileType, errorCode and errorMessage have null defaults and may be missing from the JSON;
 * if any other key is absent, decoding throws.
 */
@Serializable
data class ScanResponse(
    val md5: String,
    val date: String,
    @SerialName("file_signature") val fileSignature: String,
    @SerialName("file_type") @Serializable(with = FileTypeSerializer::class) val fileType: FileType? = null,
    @SerialName("is_cache") val isCache: String,
    @SerialName("malware_status") @Serializable(with = MalwareStatusSerializer::class) val malwareStatus: MalwareStatus,
    @SerialName("threat_name") val threatName: String,
    @SerialName("error_code") val errorCode: Int? = null,
    @SerialName("error_message") val errorMessage: String? = null,
)
