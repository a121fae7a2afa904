/*
 * Holds one signature record read by kotlinx.serialization; every property has a default, so JSON
 * lacking a key still decodes, and two properties take snake_case JSON keys.
 */
package com.cyvorio.pwendpointsdk.network.pojo.vsignature

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class VirusSignature
{
    @SerialName("version_id")
    var versionID: Long = 0
    var type: Int = 0
    var star: String? = null
    var version: String? = null
    var signature: String? = null
    @SerialName("entry_status")
    var entryStatus: Int = 0
    var id: Int = 0
    var name: String? = null
    companion object
    {
        // Lives in the companion, so it is read as VirusSignature.DELETE_VIRUS_SIGNATURE with no
        // instance needed.
        const val DELETE_VIRUS_SIGNATURE = 6
    }

}
