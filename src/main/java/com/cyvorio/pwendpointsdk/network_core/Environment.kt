package com.cyvorio.pwendpointsdk.network_core

import android.content.pm.PackageManager
import com.cyvorio.pwendpointsdk.contract.PwSdkContextHolder

/**
 * Backend environments. The base URLs are not part of the SDK: the host app gives them as
 * meta-data in its manifest, the same way the SDK version is read. Each value is a base URL
 * ending in '/'.
 *
 * @property backendUrlKey Meta-data key of the antivirus backend base URL
 * @property authUrlKey Meta-data key of the PangoAuth base URL
 */
enum class Environment(private val backendUrlKey: String, private val authUrlKey: String) {
    PROD("com.cyvorio.pwendpointsdk/.backend_url", "com.cyvorio.pwendpointsdk/.auth_url"),
    /**
     * NetworkServiceProvider picks DEV only while test mode is on, so a host that never enables it
     * needs no dev keys.
     */
    DEV("com.cyvorio.pwendpointsdk/.dev_backend_url", "com.cyvorio.pwendpointsdk/.dev_auth_url");

    /**
     * Base URL of the antivirus backend (signatures, online scan, device activation).
     */
    val backendBaseUrl: String get() = readBaseUrl(backendUrlKey)

    /**
     * Base URL of the PangoAuth server (sign in, refresh, sign out).
     */
    val pangoAuthBaseUrl: String get() = readBaseUrl(authUrlKey)

    /**
     * Read on every use, so a setting that the host changes is seen by the next service built.
     */
    private fun readBaseUrl(key: String): String {
        // Throws when the host's manifest lacks the key, rather than falling back to the other
        // environment's URL.
        val context = PwSdkContextHolder.get()
        return context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(key)
            ?: throw IllegalStateException("The host app gives no meta-data \"$key\" for the $name environment")
    }
}
