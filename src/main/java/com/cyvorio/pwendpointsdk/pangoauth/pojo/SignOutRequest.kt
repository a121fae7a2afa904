package com.cyvorio.pwendpointsdk.pangoauth.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request payload for sign out operations.
 *
 * @property refreshToken The refresh token of the session to end
 */
@Serializable
data class SignOutRequest(
    @SerialName("refresh_token")
    val refreshToken: String,
)
