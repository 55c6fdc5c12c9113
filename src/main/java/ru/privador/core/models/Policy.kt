/*
 * Describes a device policy as an immutable model that kotlinx.serialization converts to and from
 * JSON, with @SerialName mapping snake_case keys onto the Kotlin properties. Nested sections use
 * their own serializable types, while restrictions, call_policy and os_update_policy stay raw
 * JSON, so their inner shape is not checked during decoding.
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Only id, name and version lack defaults, so JSON missing any of them fails to decode, while
 * every other absent key takes its default; install_mode becomes "open". frp_accounts and schedule
 * default to null rather than an empty list, so an absent key stays distinguishable from an empty
 * one.
 */
@Serializable
data class Policy(
    val id: String,
    val name: String,
    val version: Int,
    val status: String? = null,
    @SerialName("kiosk_apps") val kioskApps: List<String> = emptyList(),
    val restrictions: Map<String, JsonElement> = emptyMap(),
    val wifi: WifiConfig? = null,
    val vpn: VpnConfig? = null,
    val password: PasswordPolicy? = null,
    @SerialName("screen_lock") val screenLock: ScreenLock? = null,
    @SerialName("required_apps") val requiredApps: List<String> = emptyList(),
    @SerialName("allowed_packages") val allowedPackages: List<String> = emptyList(),
    @SerialName("blocked_packages") val blockedPackages: List<String> = emptyList(),
    @SerialName("install_apks") val installApks: List<InstallApk> = emptyList(),
    @SerialName("location_policy") val locationPolicy: LocationPolicy? = null,

    @SerialName("install_mode") val installMode: String = "open",
    @SerialName("frp_accounts") val frpAccounts: List<String>? = null,

    // Расписание и блокировки
    @SerialName("vpn_policy") val vpnPolicy: VpnLockdownPolicy? = null,
    val schedule: List<ScheduleWindow>? = null,

    // Мониторинг
    @SerialName("tracking_enabled") val trackingEnabled: Boolean = false,
    @SerialName("network_logging_enabled") val networkLoggingEnabled: Boolean = false,
    @SerialName("security_logging_enabled") val securityLoggingEnabled: Boolean = false,

    // Доступ к звонкам и телефону
    @SerialName("call_policy") val callPolicy: JsonObject? = null,

    // Управление браузером
    @SerialName("browser_policy") val browserPolicy: BrowserPolicy? = null,
    @SerialName("has_admin_service_pin") val hasAdminServicePin: Boolean = false,
    // Доступ ко внешним устройствам
    @SerialName("periphery_policy") val peripheryPolicy: String? = null,

    // Управление обновлениями ОС
    @SerialName("os_update_policy") val osUpdatePolicy: JsonObject? = null
)
