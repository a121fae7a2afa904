/*
 * Holds a serialized version id and name; the error field is transient, so serialization skips it
 * and decoding leaves it null.
 */
package com.cyvorio.pwendpointsdk.contract

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** Model class to describe signature version */
@Serializable
data class SignaturesVersion(
    @SerialName("version_id")
    val id: Long,
    @SerialName("version")
    val versionName: String,
    @Transient
    val error: Throwable? = null
) {
    companion object {
        val NONE = SignaturesVersion(0, "")

        /**
         * Copies NONE, so an error version keeps id 0 and NONE's name and differs only in its
         * error.
         */
        fun error(throwable: Throwable) = NONE.copy(error = throwable)
    }
}
