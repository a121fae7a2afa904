/*
 * Serializable JWTResponse holding one token string, the whole decoded JSON object.
 */
package com.cyvorio.pwendpointsdk.network.pojo.auth

import kotlinx.serialization.Serializable

@Serializable
data class JWTResponse(
    val token: String,
)
