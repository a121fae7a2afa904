/*
 * Context helpers over PackageManager: an app's label, this app's SDK version from manifest
 * metadata, this app's icon as a bitmap, and whether a package is installed, plus a preferences
 * DataStore named DEVICE_HASH. Lookups of other packages return null or false and log rather than
 * throw.
 */
package com.cyvorio.pwendpointsdk.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.graphics.drawable.IconCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import com.cyvorio.pwendpointsdk.logger.AvLogger

/**
 * Declared at top level so the delegate creates the DataStore once and every Context shares it.
 */
internal val Context.deviceHashDataStore:DataStore<Preferences> by preferencesDataStore(name = "DEVICE_HASH")
internal fun Context.getAppName(packageName: String): String? {
    return try {
        packageManager.getApplicationLabel(
            packageManager.getApplicationInfo(packageName, 0)
        ).toString()
    } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
        null
    } catch (e: SecurityException) {
        AvLogger.logW("ContextExtensions", "Package visibility restricted for $packageName: ${e.message}")
        null
    } catch (e: Exception) {
        AvLogger.logW("ContextExtensions", "Failed to get app name for $packageName: ${e.message}")
        null
    }
}
internal fun Context.getSdkVersion():String{
   // Empty string when the manifest has no metadata bundle or no entry under this key; a
   // NameNotFoundException is not caught here.
   return  packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA).metaData?.getString("com.cyvorio.pwendpointsdk/.version") ?: ""
}
internal fun Context.getSmallAppIcon():IconCompat{
    // Any drawable, adaptive and vector icons included, is drawn into a bitmap of its own size.
    val bitmap = packageManager.getApplicationIcon(packageName).toBitmap()
    return IconCompat.createWithBitmap(bitmap)
}
fun Context.isAppInstalled(packageName: String): Boolean {
    return try {
        packageManager.getApplicationInfo(packageName, 0)  // 0 = flag default
        true
    } catch (e: PackageManager.NameNotFoundException) {
        AvLogger.logD("ContextExtensions", "App not installed $packageName")
        false
    }catch (e:Exception){
        AvLogger.logD("ContextExtensions", "App not installed $packageName, error: $e")
        false
    }
}
