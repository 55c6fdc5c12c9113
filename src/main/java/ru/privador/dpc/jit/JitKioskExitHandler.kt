package ru.privador.dpc.jit

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import ru.privador.dpc.kiosk.KioskManager

/**
 * Temporary kiosk exit.
 *
 * Calling `setLockTaskPackages` with an empty array leaves no package
 * allowed in lock task, which is used here to step out of the kiosk.
 *
 * This handler:
 *   1. Snapshots the current kiosk allowlist + enabled flag into SharedPrefs
 *      so the snapshot survives a process death.
 *   2. Calls `setLockTaskPackages(admin, [])`.
 *   3. On `restore()` reapplies the snapshot.
 *
 * Both operations are synchronized so concurrent calls can't stomp on
 * each other.
 */
class JitKioskExitHandler(
    private val context: Context,
    private val dpm: DevicePolicyManager,
    private val admin: ComponentName,
    private val kiosk: KioskManager,
) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True after [disable] until [restore] is called. Persisted across kills. */
    fun isBypassActive(): Boolean = prefs.getBoolean(KEY_BYPASS, false)

    /**
     * Drop out of Lock Task. Stores a snapshot of the current allowlist so
     * [restore] can rebuild it.
     */
    @Synchronized
    fun disable(): Boolean {
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.w(TAG, "disable: not device owner — skip")
            return false
        }
        val snapshot = kiosk.allowedPackages()
        prefs.edit()
            .putBoolean(KEY_BYPASS, true)
            .putStringSet(KEY_SAVED_PACKAGES, snapshot.toSet())
            .putBoolean(KEY_SAVED_ENABLED, kiosk.isEnabled())
            .apply()
        val res = runCatching { dpm.setLockTaskPackages(admin, emptyArray()) }
            .onFailure { Log.w(TAG, "setLockTaskPackages([]) failed: ${it.message}") }
        Log.i(TAG, "kiosk bypass active, saved ${snapshot.size} pkgs")
        return res.isSuccess
    }

    /**
     * Re-apply the pre-bypass allow list. Idempotent — does nothing when no
     * bypass is active.
     */
    @Synchronized
    fun restore() {
        if (!prefs.getBoolean(KEY_BYPASS, false)) return
        val saved = (prefs.getStringSet(KEY_SAVED_PACKAGES, emptySet()) ?: emptySet()).toList()
        val wasEnabled = prefs.getBoolean(KEY_SAVED_ENABLED, false)
        prefs.edit()
            .remove(KEY_BYPASS)
            .remove(KEY_SAVED_PACKAGES)
            .remove(KEY_SAVED_ENABLED)
            .apply()

        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Log.w(TAG, "restore: not device owner — bypass flag cleared but lock-task policy NOT reapplied")
            return
        }
        if (wasEnabled && saved.isNotEmpty()) {
            runCatching { kiosk.applyKioskApps(saved) }
                .onFailure { Log.w(TAG, "restore: applyKioskApps failed: ${it.message}") }
            Log.i(TAG, "kiosk restored with ${saved.size} pkgs")
        } else {
            Log.i(TAG, "kiosk was off before bypass — restore=no-op")
        }
    }

    private companion object {
        const val TAG = "JitKioskExitHandler"
        const val PREFS = "privador_jit_kiosk"
        const val KEY_BYPASS = "bypass_active"
        const val KEY_SAVED_PACKAGES = "saved_packages"
        const val KEY_SAVED_ENABLED = "saved_enabled"
    }
}
