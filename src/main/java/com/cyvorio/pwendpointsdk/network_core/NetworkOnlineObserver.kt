package com.cyvorio.pwendpointsdk.network_core

import android.net.ConnectivityManager
import com.cyvorio.pwendpointsdk.contract.NoInternetConnectionException

/**
 * Answers whether the device is connected to a network.
 */
class NetworkOnlineObserver(private val connectivityManager: ConnectivityManager) {

    /**
     * Reads the active network each time, so it reflects the state at the moment of the call.
     */
    @Suppress("DEPRECATION")
    fun isOnline(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    /**
     * Called by the RetrofitProvider interceptor before every request, so an offline call fails
     * there.
     */
    @Throws(NoInternetConnectionException::class)
    fun requireOnline() {
        if (!isOnline()) {
            throw NoInternetConnectionException()
        }
    }
}
