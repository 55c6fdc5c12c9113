/*
 * Turns a JSON os_update_policy into a SystemUpdatePolicy and installs it through
 * DevicePolicyManager for the given admin. Nothing changes unless this package is the device
 * owner. Any exception thrown while building or setting the policy is logged and reported as
 * false.
 */
package ru.privador.dpc.patch

import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.util.Log
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Применяет политику обновлений ОС (`os_update_policy`) через
 * `devicePolicyManager.setSystemUpdatePolicy(admin, policy)`.
 *
 * JSON-форма:
 *   { "type": "automatic" }
 *   { "type": "postpone" }
 *   { "type": "windowed", "window_start": 2, "window_end": 5 }   // часов 0..23
 *
 * null → policy=null → возврат системного дефолта.
 *
 * Требует Device Owner; иначе ничего не делает и возвращает false.
 */
class SystemUpdatePolicyApplier(
    private val context: Context,
    private val dpm: DevicePolicyManager,
    private val admin: ComponentName,
) {
    fun apply(config: JsonObject?): Boolean {
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.w(TAG, "not device owner — skipping os_update_policy")
            return false
        }
        return try {
            if (config == null) {
                dpm.setSystemUpdatePolicy(admin, null)
                Log.i(TAG, "system update policy cleared")
                true
            } else {
                // toString() of a string primitive includes its quotes, hence the trim: "postpone"
                // in the JSON becomes postpone. A missing or non-primitive type defaults to
                // automatic, and any unrecognised value also falls into the automatic branch.
                val type = (config["type"] as? JsonPrimitive)?.toString()
                    ?.trim('"') ?: "automatic"
                val policy: SystemUpdatePolicy = when (type) {
                    "postpone" -> SystemUpdatePolicy.createPostponeInstallPolicy()
                    "windowed" -> {
                        // Hours are clamped to 0..23, and non-integer values fall back to 2 and 5.
                        // The API takes minutes after midnight, so 2 and 5 become 120 and 300, and
                        // a value of 30 is clamped to 23, which becomes 1380.
                        val startHour = (config["window_start"] as? JsonPrimitive)
                            ?.intOrNull?.coerceIn(0, 23) ?: 2
                        val endHour = (config["window_end"] as? JsonPrimitive)
                            ?.intOrNull?.coerceIn(0, 23) ?: 5
                        SystemUpdatePolicy.createWindowedInstallPolicy(
                            startHour * 60, endHour * 60,
                        )
                    }
                    else -> SystemUpdatePolicy.createAutomaticInstallPolicy()
                }
                dpm.setSystemUpdatePolicy(admin, policy)
                Log.i(TAG, "system update policy applied type=$type")
                true
            }
        } catch (t: Throwable) {
            Log.e(TAG, "apply os_update_policy failed", t)
            false
        }
    }

    companion object { private const val TAG = "SystemUpdatePolicyApplier" }
}
