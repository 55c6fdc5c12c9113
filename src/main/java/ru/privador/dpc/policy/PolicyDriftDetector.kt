/*
 * Compares a Policy's desired state with what DevicePolicyManager reports and returns one text
 * line per mismatch. detect runs a fixed series of checks: device-owner status first, which ends
 * the check early when missing, then each restriction key mapped through mapKey to a
 * user-restriction name, the camera and screen-capture flags, the hidden state of required and
 * blocked packages, and the always-on VPN package. Each DPM read is wrapped in runCatching with a
 * default, so a failing call counts as that default instead of aborting the check.
 */
package ru.privador.dpc.policy

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.util.Log
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import ru.privador.core.models.Policy
import ru.privador.core.models.VpnLockdownPolicy

/**
 * Контуры диагностики расхождений между desired-state политикой и реальным состоянием
 * DevicePolicyManager на устройстве.
 *
 * Результат — список причин drift. Пустой список означает, что всё сошлось.
 */
internal class PolicyDriftDetector(
    private val context: Context,
    private val dpm: DevicePolicyManager,
    private val admin: ComponentName,
) {
    /**
     * Маппинг «ключ политики» → «фактическая user restriction», которую ставит DPM.
     * Ключи, уже записанные как `no_*`, проверяются напрямую; прочие неизвестные ключи — null.
     */
    private fun mapKey(k: String): String? = when (k) {
        "disable_uninstall_apps" -> "no_uninstall_apps"
        "disable_factory_reset" -> "no_factory_reset"
        "disable_safe_boot" -> "no_safe_boot"
        "disable_data_roaming" -> "no_data_roaming"
        "disable_unknown_sources" -> "no_install_unknown_sources"
        "disable_user_add" -> "no_add_user"
        "disable_credentials_change" -> "no_modify_accounts"
        "disable_install_apps" -> "no_install_apps"
        "disable_airplane_mode" -> "no_airplane_mode"
        "disable_wifi_hotspot" -> "no_config_tethering"
        "disable_usb_debug" -> "no_debugging_features"
        "disable_mtp" -> "no_usb_file_transfer"
        "disable_app_store" -> "no_control_apps"
        "disable_bluetooth" -> "no_bluetooth"
        // Surface keys уже `no_*` — сравниваем напрямую.
        else -> if (k.startsWith("no_")) k else null
    }

    fun detect(policy: Policy): List<String> {
        val drift = mutableListOf<String>()
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            drift += "drift: not device_owner"
            return drift
        }
        // If the read fails, an empty Bundle stands in, so every mapped restriction reads as false
        // and any restriction the policy wants on is reported as drift.
        val actualRestr = runCatching { dpm.getUserRestrictions(admin) }.getOrDefault(Bundle.EMPTY)

        // 1. Restrictions: сравниваем то что в payload с тем что DPM показывает.
        for ((k, v) in policy.restrictions) {
            // A value that is not a primitive readable as a boolean counts as false, so such a key
            // is expected to be off.
            val desired = (v as? JsonPrimitive)?.booleanOrNull == true
            // Keys with no mapping are skipped here; disable_camera and disable_screen_capture
            // fall into this case and get their own checks below.
            val mapped = mapKey(k) ?: continue
            val actual = actualRestr.getBoolean(mapped, false)
            if (desired != actual) {
                drift += "restriction_drift: $k expected=$desired actual=$actual"
            }
        }

        // 2. Fine-grained camera / screen capture.
        (policy.restrictions["disable_camera"] as? JsonPrimitive)?.booleanOrNull?.let { cam ->
            val actualCam = runCatching { dpm.getCameraDisabled(admin) }.getOrDefault(false)
            if (cam != actualCam) drift += "camera_drift: expected=$cam actual=$actualCam"
        }
        (policy.restrictions["disable_screen_capture"] as? JsonPrimitive)?.booleanOrNull?.let { capture ->
            val actualCapture = runCatching { dpm.getScreenCaptureDisabled(admin) }.getOrDefault(false)
            if (capture != actualCapture) {
                drift += "screen_capture_drift: expected=$capture actual=$actualCapture"
            }
        }

        // 3. Hidden apps (required vs blocked).
        for (pkg in policy.requiredApps) {
            // A failed read counts as not hidden, so a required app reports nothing, while the
            // blocked-app loop below reports the same failure as a visible app.
            val hidden = runCatching { dpm.isApplicationHidden(admin, pkg) }.getOrDefault(false)
            if (hidden) drift += "required_app_hidden: $pkg"
        }
        for (pkg in policy.blockedPackages) {
            val hidden = runCatching { dpm.isApplicationHidden(admin, pkg) }.getOrDefault(false)
            if (!hidden) drift += "blocked_app_visible: $pkg"
        }

        // 4. VPN lockdown / always-on VPN package match.
        policy.vpnPolicy?.let { v ->
            val actualVpn = runCatching { dpm.getAlwaysOnVpnPackage(admin) }.getOrNull()
            // Null on both sides counts as a match; a failed read gives null, which differs from
            // any non-null expected package.
            if (actualVpn != v.`package`) {
                drift += "vpn_drift: expected=${v.`package`} actual=$actualVpn"
            }
        }

        Log.i(TAG, "drift detect: ${drift.size} issues for policy ${policy.id}")
        return drift
    }

    companion object { private const val TAG = "PolicyDriftDetector" }
}
