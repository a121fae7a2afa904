/*
 * Retrofit calls to the credentials backend. One call posts an activation request and gets device
 * auth data back. The other trades a refresh token request for a JWT response. Being suspend
 * functions returning bodies, they throw on non-2xx replies.
 */
package com.cyvorio.pwendpointsdk.network

import com.cyvorio.pwendpointsdk.network.pojo.auth.DeviceActivationRequest
import com.cyvorio.pwendpointsdk.network.pojo.auth.DeviceAuthResponse
import com.cyvorio.pwendpointsdk.network.pojo.auth.JWTResponse
import com.cyvorio.pwendpointsdk.network.pojo.auth.RefreshTokenRequest

import retrofit2.http.Body
import retrofit2.http.POST

internal interface AvCredProviderService {

    @POST(BackendApiContract.AvCredProvider.AUTH_DEVICE_ENDPOINT)
    suspend fun activateDevice(@Body request: DeviceActivationRequest): DeviceAuthResponse

    @POST(BackendApiContract.AvCredProvider.AUTH_REFRESH_ENDPOINT)
    suspend fun refreshToken(@Body request: RefreshTokenRequest): JWTResponse
}
