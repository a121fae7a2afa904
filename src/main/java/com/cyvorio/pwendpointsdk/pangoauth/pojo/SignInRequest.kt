package com.cyvorio.pwendpointsdk.pangoauth.pojo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request payload for sign in operations.
 *
 * @property username The user's name
 * @property password The user's password
 */
@Serializable
data class SignInRequest(
    @SerialName("username")
    val username: String,
    @SerialName("password")
    val password: String,
)
