package com.cyvorio.pwendpointsdk.pangoauth.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request payload for token refresh operations.
 *
 * @property refreshToken The refresh token used to obtain new access token
 */
@Serializable
data class RefreshRequest(
    @SerialName("refresh_token")
    val refreshToken: String,
)
