/*
 * Stores string values in a private preferences file after encrypting them with an AES-256-GCM
 * Aead, whose keyset is kept in the same file under keysetName and is wrapped by a master key in
 * the Android Keystore. Construction registers Tink's Aead types and builds the Aead. If that
 * build fails with one of the caught exception kinds, it wipes the file and the master key and
 * builds again. putString encrypts with the key name as associated data and stores Base64, and
 * getString reverses that, while the other typed getters return stored values as they are.
 */
package com.cyvorio.pwendpointsdk.encrypted_storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.crypto.tink.Aead
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.AeadKeyTemplates
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.google.crypto.tink.subtle.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore

/**
 * Encrypted shared preferences using Tink with a keystore-backed master key.
 */
internal class SecureSharedPreferences(
    context: Context,
    name: String = "av_secure_prefs",
    private val keysetName: String = "av_keyset"
) : SharedPreferences {

    /**
     * Backing file, which also holds the keyset entry written by AndroidKeysetManager.
     */
    private val sharedPreferences: SharedPreferences
    private val aead: Aead

    init {
        // Registration must happen before the keyset handle is turned into an Aead primitive in
        // buildAead.
        AeadConfig.register()

        // The preferences are taken after the Aead, as a recovery deletes the file and the
        // object taken before it would still hold the old entries.
        aead = createAead(context, keysetName, name)
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /**
     * A GeneralSecurityException, IOException or RuntimeException from the first build leads to a
     * full reset; a failure in the second build is not caught here and escapes the constructor.
     */
    private fun createAead(context: Context, keysetName: String, preferencesFileName: String): Aead {
        return try {
            buildAead(context, keysetName, preferencesFileName)
        } catch (exception: GeneralSecurityException) {
            recoverAndRebuild(context, keysetName, preferencesFileName)
        } catch (exception: IOException) {
            recoverAndRebuild(context, keysetName, preferencesFileName)
        } catch (exception: RuntimeException) {
            recoverAndRebuild(context, keysetName, preferencesFileName)
        }
    }

    /**
     * AndroidKeysetManager reads the keyset stored under keysetName in the given file, or
     * generates one from the AES256_GCM template when none exists, keeping it encrypted by the
     * Keystore key at the master key URI.
     */
    private fun buildAead(context: Context, keysetName: String, preferencesFileName: String): Aead {
        return AndroidKeysetManager.Builder()
            .withSharedPref(context, keysetName, preferencesFileName)
            .withKeyTemplate(AeadKeyTemplates.AES256_GCM)
            .withMasterKeyUri("$ANDROID_KEYSTORE_PREFIX$MASTER_KEY_ALIAS")
            .build()
            .keysetHandle
            .getPrimitive(RegistryConfiguration.get(), Aead::class.java)
    }

    /**
     * Deleting the file drops every stored value along with the keyset, since those values were
     * encrypted under the old keyset and could not be read by a new one.
     */
    private fun recoverAndRebuild(context: Context, keysetName: String, preferencesFileName: String): Aead {
        // Clear the broken preferences/keyset and master key, then rebuild fresh.
        context.deleteSharedPreferences(preferencesFileName)

        try {
            // load(null) is required before the Android Keystore can be queried; removing the
            // alias lets the rebuild create a new master key rather than depend on the old one.
            KeyStore.getInstance(ANDROID_KEYSTORE).apply {
                load(null)
                if (containsAlias(MASTER_KEY_ALIAS)) {
                    deleteEntry(MASTER_KEY_ALIAS)
                }
            }
        } catch (_: Exception) {
            // Best-effort cleanup only; we still try to rebuild below.
        }

        return buildAead(context, keysetName, preferencesFileName)
    }

    override fun contains(key: String?): Boolean = sharedPreferences.contains(key)

    override fun edit(): SharedPreferences.Editor? = null

    override fun getAll(): Map<String, *>? = sharedPreferences.all

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = sharedPreferences.getBoolean(key, defValue)

    override fun getFloat(key: String?, defValue: Float): Float = sharedPreferences.getFloat(key, defValue)

    override fun getInt(key: String?, defValue: Int): Int = sharedPreferences.getInt(key, defValue)

    override fun getLong(key: String?, defValue: Long): Long = sharedPreferences.getLong(key, defValue)

    override fun getString(key: String, defValue: String?): String? {
        // A missing key returns defValue without touching the Aead; a stored value that fails
        // authentication, such as one read under a different key name, makes decrypt throw.
        val base64String = sharedPreferences.getString(key, null) ?: return defValue
        return aead.decrypt(Base64.decode(base64String, Base64.NO_WRAP), key.toByteArray()).toString(Charsets.UTF_8)
    }

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? = sharedPreferences.getStringSet(key, defValues)

    fun putString(key: String, value: String) {
        // Binding the key name as associated data ties each ciphertext to its entry, so a value
        // copied under another key fails to decrypt.
        val encrypted = aead.encrypt(value.toByteArray(Charsets.UTF_8), key.toByteArray(Charsets.UTF_8))
        sharedPreferences.edit {
            // NO_WRAP keeps the Base64 on one line and matches the flag used when decoding in
            // getString.
            putString(key, Base64.encodeToString(encrypted, Base64.NO_WRAP))
        }
    }

    /**
     * Removes the entry by its plain key name; no decryption is involved.
     */
    fun delete(key: String) {
        sharedPreferences.edit {
            remove(key)
        }
    }

    fun clearData() {
        // All removals go through one editor, so they are applied together.
        sharedPreferences.edit {
            // Keeps the keyset entry, so values written after this still decrypt in a later
            // instance.
            sharedPreferences.all.keys.filter { it != keysetName }.forEach { remove(it) }
        }
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        /**
         * This alias is the same for every instance whatever name or keysetName is given, so a
         * recovery in one instance deletes the master key that other instances' keysets rely on.
         */
        private const val MASTER_KEY_ALIAS = "secure_prefs_master_key"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val ANDROID_KEYSTORE_PREFIX = "android-keystore://"
    }
}
