/*
 * @Streaming leaves the zip body unbuffered, so callers must read and close it.
 */
package com.cyvorio.pwendpointsdk.network

import okhttp3.ResponseBody

import retrofit2.http.GET
import retrofit2.http.Streaming

interface SignaturesDatabaseService {
    @Streaming
    @GET("update/AUSAndroid/virusdatabase.zip")
    suspend fun downloadSignaturesDatabase(): ResponseBody
}
