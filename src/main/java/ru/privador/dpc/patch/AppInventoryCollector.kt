/*
 * Lists the installed packages and drops preinstalled system apps that were never updated. It then
 * sends the name, version name and version code of each remaining package to the server in one
 * inventory call. push() returns false if listing or sending throws, and true otherwise; failures
 * are only logged.
 */
package ru.privador.dpc.patch

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.util.Log
import ru.privador.core.api.PrivadorApi

/**
 * Сбор и push установленных приложений (кроме не обновлённых системных) на сервер.
 *
 * Ошибки логируются, но не всплывают; результат — признак успешной отправки.
 */
class AppInventoryCollector(
    private val context: Context,
    private val api: PrivadorApi,
) {
    suspend fun push(): Boolean {
        val apps = try {
            @Suppress("DEPRECATION")
            context.packageManager
                .getInstalledPackages(0)
                .filter { !shouldSkip(it) }
        } catch (t: Throwable) {
            Log.w(TAG, "getInstalledPackages failed: ${t.message}")
            return false
        }
        // A missing versionName is sent as an empty string, so every entry carries all three keys.
        val payload = apps.map { p: PackageInfo ->
            mapOf(
                "package_name" to p.packageName,
                "version_name" to (p.versionName ?: ""),
                "version_code" to p.longVersionCode,
            )
        }
        // If nothing is left after filtering, no request is made and the push counts as
        // successful.
        if (payload.isEmpty()) return true
        val result = runCatching { api.inventoryApps(mapOf("apps" to payload)) }
        result.onSuccess {
            Log.i(TAG, "apps inventory pushed status=$it count=${payload.size}")
        }
        result.onFailure { Log.w(TAG, "apps inventory push failed: ${it.message}") }
        return result.isSuccess
    }

    private fun shouldSkip(info: PackageInfo): Boolean {
        // Предустановленные системные приложения без обновлений пропускаются.
        val appInfo = info.applicationInfo ?: return true
        val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        val isUpdatedSystem = (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        return isSystem && !isUpdatedSystem
    }

    companion object {
        private const val TAG = "AppInventoryCollector"
    }
}
