package ru.privador.core.auth

import H3.g_2
import android.content.Context
import android.content.SharedPreferences
import v0.b_2
import v0.c_2

class TokenStore(
    context: Context,
    prefsName: String = "privador_secure",
) {
    private val masterKey: c_2 = g_2(context).apply { k() }.d()

    private val prefs: SharedPreferences = b_2.a(context, prefsName, masterKey)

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

    val isEnrolled: Boolean
        get() = !token.isNullOrEmpty() && !deviceId.isNullOrEmpty()

    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_TOKEN = "device_jwt"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_TENANT_ID = "tenant_id"
        const val KEY_API_URL = "api_base_url"
        const val KEY_MQTT_URL = "mqtt_broker_url"
    }
}
