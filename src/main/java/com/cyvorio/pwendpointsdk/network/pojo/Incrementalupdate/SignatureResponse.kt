/*
 * Decodes one page of signatures: the "data" array into VirusSignature objects and the
 * "pagination" block into Pagination.
 */
package com.cyvorio.pwendpointsdk.network.pojo.Incrementalupdate

import com.cyvorio.pwendpointsdk.network.pojo.vsignature.VirusSignature
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class SignatureResponse(
    @SerialName("data") val data: List<VirusSignature>,
    @SerialName("pagination") val pagination: Pagination
)
