/*
 * Describes a device for kotlinx serialization; public_key is the JSON name and may be absent when
 * decoding, giving an empty string.
 */
package com.cyvorio.pwendpointsdk.network.pojo.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo(
    val fingerprint: String,
    @SerialName("public_key") val publicKey: String = "",
    val os : String,
    val hardware: Map<String, String>
)
