/*
 * Static debug entry points, restricted to the library group, each forwarding to one
 * ServiceLocator debug hook for the auth or refresh token.
 */
package com.cyvorio.pwendpointsdk.debug

import androidx.annotation.RestrictTo

import com.cyvorio.pwendpointsdk.di.ServiceLocator

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object SdkDebugUtils {

    @JvmStatic
    fun expireAuthToken() {
        ServiceLocator.debugCorruptAuthToken()
    }

    @JvmStatic
    fun corruptRefreshToken() {
        ServiceLocator.debugCorruptRefreshToken()
    }
}
