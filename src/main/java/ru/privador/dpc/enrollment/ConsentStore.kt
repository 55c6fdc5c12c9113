/*
 * Keeps one consent record as JSON in encrypted shared preferences, together with a flag saying it
 * still has to be sent to the server. save writes the record and sets the flag. tryUpload reads
 * the record back through load and posts it through the API. Depending on the HTTP status, it then
 * clears the flag, wipes all stored data, or leaves both as they are. Every access builds the
 * preferences again through prefs.
 */
package ru.privador.dpc.enrollment

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import ru.privador.core.api.PrivadorApi

/**
 * Локальное хранилище согласий на мониторинг.
 */
object ConsentStore {

    private const val PREFS = "privador_consent"
    private const val KEY_RECORD = "record_json"
    private const val KEY_PENDING_UPLOAD = "pending_upload"

    /**
     * ignoreUnknownKeys lets load accept stored JSON with fields that Record lacks, and
     * encodeDefaults writes default-valued fields too, so the uploaded body always lists every
     * flag.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    @Serializable
    data class Record(
        val timestamp: Long,
        val version: Int = 1,
        val locationTracking: Boolean = false,
        val networkLogging: Boolean = false,
        val peripheryAudit: Boolean = false,
        val remoteAssistScreenCapture: Boolean = false,
        val accepted: Boolean = true,
    )

    fun save(context: Context, record: Record) {
        val encoded = json.encodeToString(Record.serializer(), record)
        /**
         * Both keys go through one editor, so the record and the pending flag are committed
         * together, and apply writes them asynchronously.
         */
        prefs(context).edit()
            .putString(KEY_RECORD, encoded)
            .putBoolean(KEY_PENDING_UPLOAD, true)
            .apply()
    }

    fun load(context: Context): Record? {
        val raw = prefs(context).getString(KEY_RECORD, null) ?: return null
        // Stored JSON that cannot be decoded yields null, the same as having no record.
        return runCatching { json.decodeFromString(Record.serializer(), raw) }.getOrNull()
    }

    fun clear(context: Context) {
        // This removes both keys, so after it hasPendingUpload returns false and load returns
        // null.
        prefs(context).edit().clear().apply()
    }

    fun hasPendingUpload(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PENDING_UPLOAD, false)

    fun markUploaded(context: Context) {
        prefs(context).edit().putBoolean(KEY_PENDING_UPLOAD, false).apply()
    }

    /**
     * Досылает согласие на сервер.
     * При HTTP 401 удаляет запись.
     */
    suspend fun tryUpload(context: Context, api: PrivadorApi): Boolean {
        // The pending flag is not checked here, so a record that was already uploaded is posted
        // again.
        val record = load(context) ?: return false
        // Any failure becomes false, except CancellationException, which is rethrown so coroutine
        // cancellation still propagates.
        return runCatching {
            val body = json.encodeToString(Record.serializer(), record)
            val code = api.postDeviceConsent(body)
            when {
                code in 200..299 -> {
                    markUploaded(context)
                    true
                }
                code == 401 -> {
                    clear(context)
                    false
                }
                code == 403 -> {
                    // 403: сбрасываем флаг ожидающей отправки, запись сохраняется.
                    prefs(context).edit().putBoolean(KEY_PENDING_UPLOAD, false).apply()
                    false
                }
                else -> false
            }
        }.getOrElse { if (it is kotlinx.coroutines.CancellationException) throw it else false }
    }

    /**
     * Key names are encrypted deterministically with SIV so they can be looked up by name, while
     * values use GCM.
     */
    private fun prefs(context: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            PREFS,
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
}
