/*
 * Keeps the access and refresh tokens under fixed keys in a SecureSharedPreferences store named by
 * PREFS_AUTH, as the AuthTokenStorage used elsewhere. Each token is written and read under its own
 * key, authentication is judged by both keys being present, and the two corrupt methods overwrite
 * stored values in place for debugging.
 */
package com.cyvorio.pwendpointsdk.security

import android.content.Context
import com.cyvorio.pwendpointsdk.encrypted_storage.SecureSharedPreferences
import com.cyvorio.pwendpointsdk.logger.AvLogger
import com.cyvorio.pwendpointsdk.network_core.AuthTokenStorage

class EncryptedAuthTokenStorage(context: Context) : AuthTokenStorage {

    private val secureSharedPreferences = SecureSharedPreferences(
        context = context,
        name = PREFS_AUTH
    )

    override fun storeAccessToken(token: String) {
        secureSharedPreferences.putString(KEY_ACCESS_TOKEN, token)
    }

    override fun storeRefreshToken(token: String) {
        secureSharedPreferences.putString(KEY_REFRESH_TOKEN, token)
    }

    /**
     * Returns null when nothing is stored under the key, as after clearTokens.
     */
    override fun getAccessToken(): String? {
        return secureSharedPreferences.getString(KEY_ACCESS_TOKEN, null)
    }

    override fun getRefreshToken(): String? {
        return secureSharedPreferences.getString(KEY_REFRESH_TOKEN, null)
    }

    /**
     * Only presence is checked, not content, so an access token stored without a refresh token
     * gives false.
     */
    override fun isAuthenticated(): Boolean {
        return secureSharedPreferences.contains(KEY_ACCESS_TOKEN) &&
               secureSharedPreferences.contains(KEY_REFRESH_TOKEN)
    }

    override fun clearTokens() {
        AvLogger.logD("EncryptedAuthTokenStorage", "clearing tokens")
        // After both keys are removed, isAuthenticated is false and both getters return null.
        listOf(KEY_ACCESS_TOKEN, KEY_REFRESH_TOKEN).forEach { key ->
            secureSharedPreferences.delete(key)
        }
    }

    /**
     * The key stays present with a fixed string, so isAuthenticated stays true while requests
     * carry an invalid token.
     */
    fun corruptAccessToken() {
        AvLogger.logD("EncryptedAuthTokenStorage", "corrupting access token for debug")
        val corruptedToken = "corrupted_token_for_debug_testing"
        secureSharedPreferences.putString(KEY_ACCESS_TOKEN, corruptedToken)
    }

    fun corruptRefreshToken() {
        AvLogger.logD("EncryptedAuthTokenStorage", "corrupting refresh token for debug")
        val corruptedToken = "corrupted_refresh_token_for_debug_testing"
        secureSharedPreferences.putString(KEY_REFRESH_TOKEN, corruptedToken)
    }

    companion object {
        private const val PREFS_AUTH = "av_auth_prefs"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
    }
}
