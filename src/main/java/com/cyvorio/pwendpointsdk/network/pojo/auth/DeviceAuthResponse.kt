package com.cyvorio.pwendpointsdk.network.pojo.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reply to a device activation: the access token, and the device license that later refreshes it.
 */
@Serializable
data class DeviceAuthResponse(
    val jwt: String,
    @SerialName("device_license") val deviceLicense: String,
)
