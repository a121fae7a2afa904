/*
 * Module-internal serializable request body whose device license is encoded under the JSON key
 * device_license.
 */
package com.cyvorio.pwendpointsdk.network.pojo.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshTokenRequest(
    @SerialName("device_license")
    val deviceLicense: String,
)
