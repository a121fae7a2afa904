package com.cyvorio.pwendpointsdk.encrypted_storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.crypto.tink.Aead
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AeadKeyTemplates
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.google.crypto.tink.subtle.Base64

/**
 * SharedPreferences wrapper that stores string values encrypted with Tink
 * using AES256_GCM.
 *
 * The keyset is managed by AndroidKeysetManager with a master key from the
 * Android Keystore. Strings written through [putString] are encrypted with the
 * preference key as associated data and read back decrypted by [getString];
 * other value types are passed through to the underlying preferences unchanged.
 *
 * Example:
 *     val prefs = SecureSharedPreferences(context)
 *     prefs.putString("token", "abc123")
 *     val token = prefs.getString("token", null)
 *
 * @param context    The application context.
 * @param name       The underlying SharedPreferences file name.
 * @param keysetName The name used to store the encrypted keyset.
 */
class SecureSharedPreferences(
    context: Context,
    name: String = "av_secure_prefs",
    private val keysetName: String = "av_keyset"
) : SharedPreferences {

    private var sharedPreferences: SharedPreferences
    private var aead: Aead

    init {
        // Registration must happen before the keyset is built or getPrimitive is called, or Tink
        // finds no AEAD key manager.
        AeadConfig.register()

        sharedPreferences = context.getSharedPreferences(
            name,
            Context.MODE_PRIVATE
        )

        // The keyset is kept in the same preferences file under keysetName; clearData leaves it,
        // so values written later still decrypt after the next construction.
        val keysetHandle = AndroidKeysetManager.Builder()
            .withSharedPref(context, keysetName, name)
            .withKeyTemplate(AeadKeyTemplates.AES256_GCM)
            .withMasterKeyUri("android-keystore://secure_prefs_master_key")
            .build()
            .keysetHandle

        aead = keysetHandle.getPrimitive(Aead::class.java)
    }

    /**
     * Returns true for the keyset entry too, since it shares this file.
     */
    override fun contains(key: String?): Boolean =
        sharedPreferences.contains(key)

    // No editor is provided; writes go through putString, delete and clearData.
    override fun edit(): SharedPreferences.Editor? = null

    /**
     * Values come back as stored, so strings here are Base64 ciphertext, not plaintext.
     */
    override fun getAll(): MutableMap<String, *>? =
        sharedPreferences.all

    override fun getBoolean(key: String?, defValue: Boolean): Boolean =
        sharedPreferences.getBoolean(key, defValue)

    override fun getFloat(key: String?, defValue: Float): Float =
        sharedPreferences.getFloat(key, defValue)

    override fun getInt(key: String?, defValue: Int): Int =
        sharedPreferences.getInt(key, defValue)

    override fun getLong(key: String?, defValue: Long): Long =
        sharedPreferences.getLong(key, defValue)

    override fun getString(key: String, defValue: String?): String? {
        // A stored value must be Base64 of ciphertext bound to this same key; one written under
        // another key, or left in plain form, fails here with an exception instead of returning
        // defValue.
        sharedPreferences.getString(key, null)?.let { encryptedBase64 ->
            val encryptedData = Base64.decode(encryptedBase64, Base64.NO_WRAP)
            val decryptedData = aead.decrypt(
                encryptedData,
                key.toByteArray(Charsets.UTF_8)
            )
            return String(decryptedData, Charsets.UTF_8)
        }
        return defValue
    }

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        sharedPreferences.getStringSet(key, defValues)

    /**
     * Encrypts and stores a string value under the given key.
     *
     * @param key    The preference key.
     * @param value  The plaintext value to encrypt and store.
     */
    fun putString(key: String, value: String) {
        // The key serves as associated data, so a value copied under a different key fails
        // decryption. Each call uses a fresh nonce, so the same value gives different ciphertext.
        val encryptedData = aead.encrypt(
            value.toByteArray(Charsets.UTF_8),
            key.toByteArray(Charsets.UTF_8)
        )
        sharedPreferences.edit {
            // NO_WRAP keeps the Base64 on one line; getString decodes it with the same flag.
            putString(key, Base64.encodeToString(encryptedData, Base64.NO_WRAP))
        }
    }

    /**
     * Deletes a specific secure preference entry for the given key.
     *
     * @param key  The preference key to delete.
     */
    fun delete(key: String) {
        sharedPreferences.edit { remove(key) }
    }

    /**
     * Clears all stored secure preferences; the keyset stored beside them stays, as the Aead
     * held here keeps encrypting with it.
     */
    fun clearData() {
        sharedPreferences.edit {
            sharedPreferences.all.keys.filter { it != keysetName }.forEach { remove(it) }
        }
    }

    override fun registerOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?
    ) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener?
    ) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
