/*
 * Keeps one Policy and one PolicyFailureRecord as JSON strings in an encrypted preferences file so
 * they can be read back locally. Every public method reaches that file through prefs, which builds
 * the master key and encrypted store on each call. Writes use apply, so they are asynchronous, and
 * reads return null when the key is absent or its text fails to decode.
 */
package ru.privador.dpc.policy

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.json.Json
import ru.privador.core.models.Policy

/**
 * Локальный снимок полиси в зашифрованных SharedPreferences.
 */
object PolicySnapshot {
    private const val PREFS = "privador_policy_snapshot"
    private const val KEY_POLICY = "policy_json"
    private const val KEY_LAST_FAILURE = "last_failure_json"
    private val failureSerializer = PolicyFailureRecord.serializer()

    /**
     * Unknown keys are ignored so stored JSON with extra fields still decodes, and defaults are
     * written so the stored text carries every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private fun prefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun cache(context: Context, policy: Policy) {
        val text = json.encodeToString(Policy.serializer(), policy)
        prefs(context).edit().putString(KEY_POLICY, text).apply()
    }

    fun load(context: Context): Policy? {
        val text = prefs(context).getString(KEY_POLICY, null) ?: return null
        return runCatching { json.decodeFromString(Policy.serializer(), text) }.getOrNull()
    }

    fun clear(context: Context) {
        // Erases both the policy and the failure record, since they share one file.
        prefs(context).edit().clear().apply()
    }

    fun recordFailure(context: Context, record: PolicyFailureRecord?) {
        val editor = prefs(context).edit()
        // A null record, or one whose failed collection is empty, removes the stored failure
        // instead of saving it.
        if (record == null || record.failed.isEmpty()) {
            editor.remove(KEY_LAST_FAILURE)
        } else {
            editor.putString(KEY_LAST_FAILURE, json.encodeToString(failureSerializer, record))
        }
        editor.apply()
    }

    fun loadFailure(context: Context): PolicyFailureRecord? {
        val text = prefs(context).getString(KEY_LAST_FAILURE, null) ?: return null
        return runCatching { json.decodeFromString(failureSerializer, text) }.getOrNull()
    }
}
