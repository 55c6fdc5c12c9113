/*
 * Sends the build id, the security patch level and a readable OS version string to the server in
 * one call. It reports whether that call completed without throwing.
 */
package ru.privador.dpc.patch

import android.os.Build
import android.util.Log
import ru.privador.core.api.PrivadorApi

/**
 * Сбор и push версии Android OS + security_patch (Build.VERSION.SECURITY_PATCH,
 * Build.ID) на сервер.
 */
class OsInventoryCollector(
    private val api: PrivadorApi,
) {
    suspend fun push(): Boolean {
        // Absent values are sent as empty strings.
        val build = Build.ID ?: ""
        val patch = Build.VERSION.SECURITY_PATCH ?: ""
        // The string has the form "Android <release> (API <sdk level>)" and is built from the
        // running device's Build.VERSION fields.
        val osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val result = runCatching {
            api.inventoryOs(
                mapOf(
                    "os_build" to build,
                    "security_patch_level" to patch,
                    "os_version" to osVersion,
                )
            )
        }
        result.onSuccess {
            Log.i(TAG, "os inventory pushed status=$it build=${Build.ID} patch=${Build.VERSION.SECURITY_PATCH}")
        }
        result.onFailure { Log.w(TAG, "os inventory push failed: ${it.message}") }
        return result.isSuccess
    }

    companion object {
        private const val TAG = "OsInventoryCollector"
    }
}
