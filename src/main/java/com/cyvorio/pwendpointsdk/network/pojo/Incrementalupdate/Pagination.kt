/*
 * Decodes the JSON paging block: a required limit, plus a cursor left null when "next_cursor" is
 * missing.
 */
package com.cyvorio.pwendpointsdk.network.pojo.Incrementalupdate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Pagination(
    @SerialName("limit") val limit: Int,
    @SerialName("next_cursor") val nextCursor: String? = null
)
