package com.cyvorio.pwendpointsdk.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.cyvorio.pwendpointsdk.contract.StoragePermissionIsNotGrantedException
import com.cyvorio.pwendpointsdk.di.ServiceLocator

/**
 * Checks the storage permission that scans need before they are queued.
 *
 * The context is taken from the [ServiceLocator] on first use and dropped by [release], so the
 * check follows the SDK's lifetime.
 */
internal class AntivirusLifecycleBasedPermissionManager {

    private var context: Context? = null

    /**
     * Throws [StoragePermissionIsNotGrantedException] when the app has not been granted the
     * storage permission at run time.
     */
    fun assertStoragePermissionGranted() {
        // The context is cached after the first lookup; after release, the next check fetches it
        // from the ServiceLocator again.
        val appContext = context ?: ServiceLocator.requireContext().also { context = it }
        if (appContext.checkSelfPermission(STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            throw StoragePermissionIsNotGrantedException(STORAGE_PERMISSION)
        }
    }

    /**
     * Drops the context held for the check.
     */
    fun release() {
        context = null
    }

    private companion object {
        /**
         * This is a runtime permission, so declaring it in the manifest is not enough; the app
         * must also grant it at run time.
         */
        const val STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE
    }
}
