/*
 * Keeps the device's enrollment values in encrypted SharedPreferences, with each property reading
 * or writing one key. Setters use apply, so reads see a new value at once while the disk write
 * happens later.
 */
package ru.privador.core.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenStore(
    context: Context,
    prefsName: String = "privador_secure",
) {
    /**
     * MasterKey.build and EncryptedSharedPreferences.create can throw, and then building a
     * TokenStore fails.
     */
    private val masterKey: MasterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

    /**
     * Key names use deterministic AES256_SIV so the same name finds its entry again, while values
     * use AES256_GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context, prefsName, masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE_ID, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_ID, value).apply()

    var tenantId: String?
        get() = prefs.getString(KEY_TENANT_ID, null)
        set(value) = prefs.edit().putString(KEY_TENANT_ID, value).apply()

    var apiBaseUrl: String?
        get() = prefs.getString(KEY_API_URL, null)
        set(value) = prefs.edit().putString(KEY_API_URL, value).apply()

    var mqttBrokerUrl: String?
        get() = prefs.getString(KEY_MQTT_URL, null)
        set(value) = prefs.edit().putString(KEY_MQTT_URL, value).apply()

    /** Владелец из QR энроллмента: (owner_label, role); null, если не задан. */
    var userAccount: Pair<String, String>?
        get() = prefs.getString(KEY_OWNER_LABEL, null)?.let { it to (prefs.getString(KEY_ROLE, null) ?: "") }
        set(value) = prefs.edit().putString(KEY_OWNER_LABEL, value?.first).putString(KEY_ROLE, value?.second).apply()

    /**
     * Only token and deviceId are checked, and an empty string counts as not enrolled.
     */
    val isEnrolled: Boolean
        get() = !token.isNullOrEmpty() && !deviceId.isNullOrEmpty()

    fun clear() = prefs.edit().clear().apply()

    /**
     * These strings name entries already on disk; changing one leaves the old data unreachable.
     */
    private companion object {
        const val KEY_TOKEN = "device_jwt"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_TENANT_ID = "tenant_id"
        const val KEY_API_URL = "api_base_url"
        const val KEY_MQTT_URL = "mqtt_broker_url"
        const val KEY_OWNER_LABEL = "owner_label"
        const val KEY_ROLE = "role"
    }
}
