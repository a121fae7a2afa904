package com.cyvorio.pwendpointsdk.network.pojo.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Activation request of a device with the company license.
 */
@Serializable
data class DeviceActivationRequest(
    @SerialName("company_license") val companyLicense: String,
    @SerialName("device_data") val deviceData: DeviceInfo,
    @SerialName("client_sha256") val clientSha256: String,
)
