package com.cyvorio.pwendpointsdk.pangoauth.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response payload for sign in operations.
 *
 * @property accessToken Access token used for API authorization
 * @property refreshToken Refresh token used to obtain future access tokens
 */
@Serializable
data class SignInResponse(
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("refresh_token")
    val refreshToken: String,
)
