/*
 * Builds the auth DeviceInfo model and computes a fingerprint of the app's signing certificate.
 * getDeviceInfo pairs the hash from DeviceHashSource with fixed OS text and a map of Build fields.
 * getAppSha256 reads signing data from PackageManager, choosing the API by Android version, and
 * hashes the first certificate.
 */
package com.cyvorio.pwendpointsdk.provider

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import com.cyvorio.pwendpointsdk.contract.AppIsNotSignedException
import com.cyvorio.pwendpointsdk.network.pojo.auth.DeviceInfo
import java.security.MessageDigest

class DeviceInfoSource(
    private val deviceHashSource: DeviceHashSource,
    private val context: Context,
    private val packageManager: PackageManager,
) {
    suspend fun getDeviceInfo(): DeviceInfo {
        // Suspends because the hash may be read from and written to DataStore.
        val deviceHash = deviceHashSource.getDeviceHash()
        return DeviceInfo(
            fingerprint = deviceHash,
            os = OS,
            hardware = hashMapOf(
                MANUFACTURER_KEY to Build.MANUFACTURER,
                MODEL_KEY to Build.MODEL,
                PRODUCT_KEY to Build.PRODUCT,
                BRAND_KEY to Build.BRAND,
                DEVICE_KEY to Build.DEVICE,
                HARDWARE_KEY to Build.HARDWARE,
                SUPPORTED_ABI_KEY to Build.SUPPORTED_ABIS.joinToString()
            )
        )
    }

    @Suppress("DEPRECATION")
    @Throws(AppIsNotSignedException::class)
    fun getAppSha256(): String {
        val packageName = context.packageName
        // From API 28 (P) certificates come through SigningInfo; the older flag fills the
        // deprecated signatures array, which the Suppress annotation covers.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
        } else {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            )
        }

        val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo
            signingInfo?.let {
                // The rotation history is null with multiple signers, so they are taken from
                // apkContentsSigners; with a single signer the history starts with the original
                // certificate.
                if (it.hasMultipleSigners()) {
                    it.apkContentsSigners
                } else {
                    it.signingCertificateHistory
                }
            }
        } else {
            packageInfo.signatures
        }

        // Only the first entry is hashed; a null signing info or null array raises
        // AppIsNotSignedException naming the package.
        val appSign = signatures?.get(0)
            ?: throw AppIsNotSignedException(packageName)

        val digest = MessageDigest.getInstance("SHA-256")
        // A SHA-256 digest is 32 bytes, which NO_WRAP Base64 turns into one 44-character string
        // ending in a single "=" with no line break.
        val hash = digest.digest(appSign.toByteArray())
        return Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    companion object {
        private const val OS = "Android"

        // keys for device info
        private const val MANUFACTURER_KEY = "MANUFACTURER"
        private const val MODEL_KEY = "MODEL"
        private const val PRODUCT_KEY = "PRODUCT"
        private const val BRAND_KEY = "BRAND"
        private const val DEVICE_KEY = "DEVICE"
        private const val HARDWARE_KEY = "HARDWARE"
        private const val SUPPORTED_ABI_KEY = "SUPPORTED_ABI"
    }
}
