/*
 * Constant backend endpoint paths, relative to the Retrofit base URL, plus the signatures archive
 * password.
 */
package com.cyvorio.pwendpointsdk.network

object BackendApiContract {

    object AvCredProvider {
        const val AUTH_DEVICE_ENDPOINT = "auth/device"
        const val AUTH_REFRESH_ENDPOINT = "auth/refresh"
    }

    object DatabaseOfSignatures {
        const val DATABASE_ZIP_PASSWORD = "<DATABASE_ZIP_PASSWORD>"
    }
}
