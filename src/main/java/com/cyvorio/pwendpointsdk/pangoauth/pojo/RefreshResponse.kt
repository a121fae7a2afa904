package com.cyvorio.pwendpointsdk.pangoauth.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response payload for token refresh operations.
 *
 * @property accessToken New access token used for API authorization
 * @property refreshToken New refresh token used to obtain future access tokens
 */
@Serializable
data class RefreshResponse(
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("refresh_token")
    val refreshToken: String,
)
