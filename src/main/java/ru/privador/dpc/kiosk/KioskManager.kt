package ru.privador.dpc.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Kiosk state of the Device Owner: the allowed apps are the lock-task packages (with our own
 * package, so that [KioskLauncherActivity] can start lock task) and the kiosk launcher is the
 * persistent preferred HOME. An empty list clears both. The list is persisted for the launcher.
 */
class KioskManager(
    private val context: Context,
    private val dpm: DevicePolicyManager,
    private val admin: ComponentName
) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun applyKioskApps(pkgs: List<String>) {
        if (pkgs.isEmpty()) {
            dpm.setLockTaskPackages(admin, emptyArray())
            dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
        } else {
            dpm.setLockTaskPackages(admin, (pkgs + context.packageName).distinct().toTypedArray())
            val home = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            dpm.addPersistentPreferredActivity(admin, home, ComponentName(context, KioskLauncherActivity::class.java))
        }
        prefs.edit().putString(KEY_PACKAGES, pkgs.joinToString(",")).apply()
    }

    fun allowedPackages(): List<String> =
        prefs.getString(KEY_PACKAGES, "").orEmpty().split(',').filter { it.isNotEmpty() }

    /** Kiosk is on while our package is among the live lock-task packages. */
    fun isEnabled(): Boolean = dpm.isLockTaskPermitted(context.packageName)

    private companion object {
        const val PREFS = "privador_kiosk"
        const val KEY_PACKAGES = "allowed_packages"
    }
}
