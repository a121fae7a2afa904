/*
 * Supplies a per-installation identifier that is kept in a preferences DataStore and reused across
 * launches. In UI test mode getDeviceHash returns a fixed constant. Otherwise loadDeviceHash reads
 * the stored value and replaces it when it is absent or lacks the PWAV prefix. New values are a
 * hashed random UUID behind the prefix, with the last two characters reset by withCheckSum.
 */
package com.cyvorio.pwendpointsdk.provider

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.cyvorio.pwendpointsdk.util.deviceHashDataStore
import com.cyvorio.pwendpointsdk.util.sha256
import java.util.UUID
import kotlinx.coroutines.flow.first

class DeviceHashSource(
    context: Context,
    private val isInUiTest: Boolean = TestModeProvider.testMode == TestModeProvider.TestMode.UI
) {

    private val dataStore = context.deviceHashDataStore
    private val deviceHashKey = stringPreferencesKey(KEY_DEVICE_HASH)

    suspend fun getDeviceHash(): String {
        return if (isInUiTest) {
            DEBUG_DEVICE_HASH
        } else {
            loadDeviceHash()
        }
    }

    private suspend fun loadDeviceHash(): String {
        val currentHash = dataStore.data.first()[deviceHashKey]
        val deviceHash = when {
            isHashInvalid(currentHash) -> generateRandomHash()
            else -> currentHash
        }
        // The value is written back on every call, even when unchanged. requireNotNull cannot
        // fail, because a null stored value is replaced by a generated one.
        return requireNotNull(deviceHash).apply {
            setDeviceHash(this)
        }
    }

    private suspend fun setDeviceHash(hash: String) {
        dataStore.edit { preferences -> preferences[deviceHashKey] = hash }
    }

    private fun generateRandomHash(): String {
        val uuid = UUID.randomUUID().toString()
        return withCheckSum(PW_SDK_PREFIX + uuid.sha256())
    }

    // Replaces the last two characters with the tail of the hash of the rest
    private fun withCheckSum(id: String): String {
        // Length is kept: for "PWAVabcd" the prefix is "PWAVab", and two characters from its hash
        // make eight again.
        val prefix = id.substring(0, id.length - 2)
        val hashSum = prefix.sha256()
        val suffix = hashSum.substring(hashSum.length - 2)
        return prefix + suffix
    }

    private fun isHashInvalid(hash: String?): Boolean {
        return hash == null || hash.isEmpty() || !hash.startsWith(PW_SDK_PREFIX)
    }

    companion object {
        const val KEY_DEVICE_HASH = "DEVICE_HASH"
        private const val PW_SDK_PREFIX = "PWAV"
        const val DEBUG_DEVICE_HASH = "PWAV00000000000000000000000000001"
    }
}
