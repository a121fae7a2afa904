package com.cyvorio.pwendpointsdk.network

import com.cyvorio.pwendpointsdk.network.pojo.Incrementalupdate.SignatureResponse

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Paging continues with the returned cursor until none remains; a null cursor starts from the
 * beginning.
 */
interface SignaturesIncrementService {

    /**
     * @param fromVersion The client's current base version.
     * @param toVersion The server's latest version.
     * @param limit The batch size (e.g., 500).
     * @param cursor The opaque string cursor for resuming a paginated request.
     */
    @GET("signature")
    suspend fun getVirusSignature(
        @Query("old_version") fromVersion: Long,
        @Query("new_version") toVersion: Long,
        @Query("limit") limit: Int = 500,
        @Query("cursor") cursor: String? = null
    ): SignatureResponse
}
