/*
 * Posts a whole batch of scan requests in one call and receives a list of responses.
 */
package com.cyvorio.pwendpointsdk.network

import com.cyvorio.pwendpointsdk.network.pojo.scan.ScanRequest
import com.cyvorio.pwendpointsdk.network.pojo.scan.ScanResponse

import retrofit2.http.Body
import retrofit2.http.POST

internal interface ScanService {
    @POST("cache/scan")
    suspend fun scanFiles(@Body files: List<ScanRequest>): List<ScanResponse>
}
