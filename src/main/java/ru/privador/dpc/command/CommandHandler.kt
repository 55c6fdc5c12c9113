package ru.privador.dpc.command

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Log
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import ru.privador.core.models.AckStatus
import ru.privador.core.models.Command
import ru.privador.core.models.CommandAck
import ru.privador.core.models.CommandType
import ru.privador.core.models.GeoLocation
import ru.privador.core.models.Heartbeat
import ru.privador.core.models.InstallApk
import ru.privador.core.models.VpnConfig
import ru.privador.core.models.WifiConfig
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.admin.DeviceOwnerReceiver
import ru.privador.dpc.installer.ApkInstaller
import ru.privador.dpc.inventory.InventoryCollector
import ru.privador.dpc.kiosk.KioskManager
import ru.privador.dpc.lostmode.LostModeManager
import ru.privador.dpc.notification.MessageNotifier
import ru.privador.dpc.policy.PolicyApplier
import ru.privador.dpc.policy.PolicyDriftDetector
import ru.privador.dpc.policy.PolicyFailureNotifier
import ru.privador.dpc.policy.PolicySnapshot
import ru.privador.dpc.remoteassist.RemoteAssistPollWorker
import ru.privador.dpc.vpn.VpnProfileApplier
import ru.privador.dpc.worker.reportAttestation
import kotlin.coroutines.resume

/**
 * Carries out the commands the server sends (over MQTT, or listed as pending) and acknowledges
 * each one: `acked` on receipt, then `done` with its result or `failed` with the error.
 *
 * Parameters (`params`) per type: install_apk / update_apk — the [InstallApk] fields
 * (`asset_id`, `package_name`, `sha256`, `url`, …); uninstall_apk — `package_name`;
 * send_message — `text`, `title`?; lost_mode — `message`, `callback_phone`?;
 * configure_wifi — the [WifiConfig] fields; configure_vpn — the [VpnConfig] fields, `policy_id`?;
 * configure_app_config — `package_name`, `config` (object of managed-configuration values);
 * remote_assist_request — `session_id`. The others take none.
 */
class CommandHandler(context: Context) {

    private val ctx: Context = context.applicationContext
    private val app: PrivadorDpcApp get() = ctx as PrivadorDpcApp
    private val dpm: DevicePolicyManager = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = DeviceOwnerReceiver.componentName(ctx)
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    suspend fun handle(cmd: Command) {
        Log.i(TAG, "command ${cmd.id} ${cmd.type}")
        ack(cmd, CommandAck(AckStatus.ACKED))
        val outcome = try {
            CommandAck(AckStatus.DONE, result = execute(cmd) ?: return)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "command ${cmd.id} failed: ${t.message}")
            CommandAck(AckStatus.FAILED, error = t.message ?: t.javaClass.simpleName)
        }
        ack(cmd, outcome)
    }

    /** Fetches the server's JSON array of pending commands and handles each; undecodable entries are logged and skipped. */
    suspend fun processPending() {
        for (item in json.parseToJsonElement(app.api.pendingCommands()).jsonArray) {
            val cmd = runCatching { json.decodeFromJsonElement(Command.serializer(), item) }
                .onFailure { Log.w(TAG, "bad pending command: ${it.message}") }
                .getOrNull() ?: continue
            handle(cmd)
        }
    }

    suspend fun applyAssignedPolicies() {
        val applier = PolicyApplier(ctx, dpm, admin, KioskManager(ctx, dpm, admin))
        val notifier = PolicyFailureNotifier(ctx)
        for (policy in app.api.policies()) {
            // The cached policy is applied again only where the device drifted from it.
            if (policy == PolicySnapshot.load(ctx) && PolicyDriftDetector(ctx, dpm, admin).detect(policy).isEmpty()) continue
            val result = applier.apply(policy)
            notifier.notifyUser(policy, result.failed)
        }
    }

    suspend fun pushInventory() {
        val status = app.api.inventory(InventoryCollector(ctx).collect())
        check(status.value in 200..299) { "inventory upload: HTTP ${status.value}" }
    }

    /** Returns the result to acknowledge, or null when the command was acknowledged already. */
    private suspend fun execute(cmd: Command): Map<String, JsonElement>? {
        when (cmd.type) {
            CommandType.LOCK -> dpm.lockNow()
            // The locked state the app itself sets is lost mode.
            CommandType.UNLOCK, CommandType.EXIT_LOST_MODE -> LostModeManager(ctx).exit()
            CommandType.WIPE -> {
                // Acknowledged first: the device resets and cannot answer afterwards.
                ack(cmd, CommandAck(AckStatus.DONE))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) dpm.wipeDevice(0) else dpm.wipeData(0)
                return null
            }
            CommandType.REBOOT -> {
                // Acknowledged first, so the command is not pending again after the restart.
                ack(cmd, CommandAck(AckStatus.DONE))
                dpm.reboot(admin)
                return null
            }
            CommandType.LOCATE -> {
                val loc = currentLocation() ?: error("no location fix")
                val geo = GeoLocation(loc.latitude, loc.longitude, loc.accuracy, loc.time)
                app.api.heartbeat(Heartbeat(battery(), geo))
                return mapOf("lat" to JsonPrimitive(geo.lat), "lon" to JsonPrimitive(geo.lon))
            }
            CommandType.REQUEST_INVENTORY -> pushInventory()
            CommandType.APPLY_POLICY -> applyAssignedPolicies()
            CommandType.INSTALL_APK, CommandType.UPDATE_APK -> {
                val apk = params(cmd, InstallApk.serializer())
                ApkInstaller(ctx).downloadAndInstall(
                    apk.url ?: throw IllegalArgumentException("missing parameter: url"),
                    apk.packageName, apk.sha256,
                ).getOrThrow()
            }
            CommandType.UNINSTALL_APK -> ApkInstaller(ctx).uninstall(param(cmd, "package_name")).getOrThrow()
            CommandType.SEND_MESSAGE ->
                MessageNotifier(ctx).show(param(cmd, "text"), cmd.params["title"]?.jsonPrimitive?.contentOrNull)
            CommandType.CLEAR_PASSCODE -> clearPasscode()
            CommandType.LOST_MODE -> LostModeManager(ctx).enter(
                param(cmd, "message"), cmd.params["callback_phone"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            CommandType.CONFIGURE_WIFI -> return mapOf("network_id" to JsonPrimitive(addWifi(params(cmd, WifiConfig.serializer()))))
            CommandType.CONFIGURE_VPN -> VpnProfileApplier(ctx, dpm, admin).applyStub(
                cmd.params["policy_id"]?.jsonPrimitive?.contentOrNull ?: cmd.id,
                params(cmd, VpnConfig.serializer()),
            )
            CommandType.CONFIGURE_APP_CONFIG -> {
                val config = cmd.params["config"] as? JsonObject
                    ?: throw IllegalArgumentException("missing parameter: config")
                dpm.setApplicationRestrictions(admin, param(cmd, "package_name"), toBundle(config))
            }
            CommandType.REQUEST_ATTESTATION -> reportAttestation(ctx, app.api)
            CommandType.REMOTE_ASSIST_REQUEST -> RemoteAssistPollWorker.notifyRequest(ctx, param(cmd, "session_id"))
        }
        return emptyMap()
    }

    private suspend fun ack(cmd: Command, ack: CommandAck) {
        runCatching { app.api.ack(cmd.id, ack) }
            .onFailure { Log.w(TAG, "ack ${cmd.id} ${ack.status} failed: ${it.message}") }
    }

    private fun param(cmd: Command, key: String): String =
        cmd.params[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("missing parameter: $key")

    private fun <T> params(cmd: Command, serializer: DeserializationStrategy<T>): T =
        try {
            json.decodeFromJsonElement(serializer, JsonObject(cmd.params))
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("bad parameters: ${e.message}", e)
        }

    /** Clears the screen lock through the reset-password token (set when the app became admin). */
    private fun clearPasscode() {
        val token = resetPasswordToken(ctx, dpm, admin)
        check(dpm.isResetPasswordTokenActive(admin)) { "reset password token not active" }
        check(dpm.resetPasswordWithToken(admin, "", token, 0)) { "reset password refused" }
    }

    @Suppress("DEPRECATION")
    private fun addWifi(cfg: WifiConfig): Int {
        val ssid = cfg.ssid?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("missing parameter: ssid")
        val conf = WifiConfiguration().apply {
            SSID = "\"$ssid\""
            when (cfg.security?.uppercase()) {
                null, "", "NONE", "OPEN" -> allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                "WEP" -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    wepKeys[0] = "\"${cfg.password.orEmpty()}\""
                    wepTxKeyIndex = 0
                }
                else -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    preSharedKey = "\"${cfg.password.orEmpty()}\""
                }
            }
        }
        val wm = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val id = wm.addNetwork(conf)
        check(id != -1) { "wifi network refused" }
        wm.enableNetwork(id, false)
        return id
    }

    private suspend fun currentLocation(): Location? {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { lm.isProviderEnabled(it) } ?: return null
        return withTimeoutOrNull(LOCATION_TIMEOUT_MS) {
            suspendCancellableCoroutine<Location?> { cont ->
                val signal = CancellationSignal()
                cont.invokeOnCancellation { signal.cancel() }
                LocationManagerCompat.getCurrentLocation(lm, provider, signal, Runnable::run) { cont.resume(it) }
            }
        } ?: lm.getLastKnownLocation(provider)
    }

    private fun battery(): Int? =
        (ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

    private fun toBundle(obj: JsonObject): Bundle = Bundle().apply {
        for ((k, v) in obj) when (v) {
            is JsonObject -> putBundle(k, toBundle(v))
            is JsonArray ->
                if (v.all { it is JsonObject }) putParcelableArray(k, v.map { toBundle(it as JsonObject) }.toTypedArray())
                else putStringArray(k, v.map { it.jsonPrimitive.content }.toTypedArray())
            is JsonPrimitive -> when {
                v.isString -> putString(k, v.content)
                v.booleanOrNull != null -> putBoolean(k, v.booleanOrNull!!)
                v.intOrNull != null -> putInt(k, v.intOrNull!!)
                else -> putString(k, v.contentOrNull)
            }
        }
    }

    companion object {
        private const val TAG = "CommandHandler"
        private const val LOCATION_TIMEOUT_MS = 30_000L
        private const val PREFS = "privador_command"
        private const val KEY_RESET_TOKEN = "reset_password_token"

        /** The reset-password token, created and handed to DevicePolicyManager on first use. */
        fun resetPasswordToken(ctx: Context, dpm: DevicePolicyManager, admin: android.content.ComponentName): ByteArray {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.getString(KEY_RESET_TOKEN, null)?.let { return android.util.Base64.decode(it, android.util.Base64.DEFAULT) }
            val token = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
            check(dpm.setResetPasswordToken(admin, token)) { "reset password token refused" }
            prefs.edit().putString(KEY_RESET_TOKEN, android.util.Base64.encodeToString(token, android.util.Base64.DEFAULT)).apply()
            return token
        }
    }
}
