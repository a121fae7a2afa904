package com.cyvorio.pwendpointsdk.security

import android.content.Context
import android.content.SharedPreferences
import com.cyvorio.pwendpointsdk.network_core.AuthTokenStorage

/**
 * Holds the test-mode flag in private preferences and clears stored auth tokens whenever that flag
 * is written.
 */
class ConfigurationPrefs(context: Context, private val authTokenStorage: AuthTokenStorage) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_CONFIGURATION, Context.MODE_PRIVATE)

    /**
     * Enables or disables test mode for the configuration.
     *
     * @param isEnabled {@code true} to enable test mode, {@code false} to disable it.
     */
    fun enableTestMode(isEnabled: Boolean) {
        // clear authentication tokens whenever the test mode setting changes
        authTokenStorage.clearTokens()
        // The flag is written asynchronously with apply(), so a read straight after may still see
        // the old value.
        prefs.edit().apply {
            putBoolean(KEY_TEST_MODE, isEnabled)
            apply()
        }
    }

    fun isTestModeEnabled(): Boolean {
        return prefs.getBoolean(KEY_TEST_MODE, false)
    }

    companion object {
        const val PREFS_CONFIGURATION = "PREFS_CONFIGURATION"
        const val KEY_TEST_MODE = "TEST_MODE"
    }
}
