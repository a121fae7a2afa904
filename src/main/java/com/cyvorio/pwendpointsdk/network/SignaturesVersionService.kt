/*
 * Fetches the latest signatures version from version/latest, parsed into SignaturesVersion.
 */
package com.cyvorio.pwendpointsdk.network

import com.cyvorio.pwendpointsdk.contract.SignaturesVersion

import retrofit2.http.GET

internal interface SignaturesVersionService {
    @GET("version/latest")
    suspend fun getSignaturesVersion(): SignaturesVersion
}
