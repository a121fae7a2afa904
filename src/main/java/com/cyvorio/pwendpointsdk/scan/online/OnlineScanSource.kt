/*
 * Sends a batch of file scan requests to the scan service from the network provider and returns
 * its responses.
 */
package com.cyvorio.pwendpointsdk.scan.online

import com.cyvorio.pwendpointsdk.network.pojo.scan.ScanRequest
import com.cyvorio.pwendpointsdk.network.pojo.scan.ScanResponse
import com.cyvorio.pwendpointsdk.network.provider.NetworkServiceProvider
import retrofit2.HttpException

internal class OnlineScanSource(private val networkServiceProvider: NetworkServiceProvider) {
    @Throws(HttpException::class, IllegalArgumentException::class)
    suspend fun scanFiles(files: List<ScanRequest>): List<ScanResponse> {
        // More than 100 requests throws IllegalArgumentException before any network call, so
        // callers must split larger batches; an empty list passes.
        require(files.size <= 100)
        return networkServiceProvider.getScanService().scanFiles(files)
    }
}
