/*
 * Filters a list of APK install entries and starts a background download-and-install for each one
 * that still needs it. enqueue checks the entries in order: it drops any with no URL or a blank
 * sha256, then reads the installed versionCode through installedVersionCode and skips the entry
 * when the device already has that version or newer. Each remaining entry gets its own coroutine
 * on the injected scope, so enqueue returns before any install finishes and results are only
 * logged.
 */
package ru.privador.dpc.policy

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.privador.core.models.InstallApk
import ru.privador.dpc.installer.ApkInstaller

/**
 * policy.install_apks → [ApkInstaller]. Скачивает каждый APK с presigned URL из payload
 * и передаёт его установщику.
 *
 * **Идемпотенция:** перед enqueue проверяет `versionCode` установленного пакета
 * через PackageManager. Если апк уже установлен и его versionCode ≥ требуемого — пропускает,
 * иначе downloadAndInstall.
 */
class ApkInstallOrchestrator(
    private val context: Context,
    private val installer: ApkInstaller,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /** Возвращает versionCode установленного пакета или null если пакет не установлен. */
    private fun installedVersionCode(pm: PackageManager, packageName: String): Long? {
        // Flags 0 requests no extra package info; a missing package throws NameNotFoundException,
        // which maps to null.
        return try {
            pm.getPackageInfo(packageName, 0).longVersionCode
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun enqueue(apks: List<InstallApk>) {
        if (apks.isEmpty()) return
        val pm = context.packageManager
        for (apk in apks) {
            // The local lets the null check below carry into the launched block as a non-null
            // String.
            val url = apk.url
            if (url.isNullOrBlank()) {
                Log.w(TAG, "skip ${apk.packageName}: no presigned URL in policy payload")
                continue
            }
            // Security-gate — отказ установки APK без sha256 в политике.
            if (apk.sha256.isBlank()) {
                Log.w(
                    TAG,
                    "skip ${apk.packageName}: missing sha256 in policy — refuse to install untrusted apk",
                )
                continue
            }
            val installedVc = installedVersionCode(pm, apk.packageName)
            // A required versionCode of 0 or less skips the comparison, so that entry is always
            // enqueued. Example: installed 12, required 10 skips; installed 9, required 10
            // enqueues; not installed (null) enqueues.
            if (installedVc != null && apk.versionCode > 0 && installedVc >= apk.versionCode) {
                Log.i(
                    TAG,
                    "skip ${apk.packageName}: installed=$installedVc >= required=${apk.versionCode}",
                )
                continue
            }
            Log.i(
                TAG,
                "enqueue ${apk.packageName} (installed=$installedVc → ${apk.versionCode})",
            )
            // Failures come back inside the Result and are only logged; nothing is reported to the
            // caller of enqueue.
            scope.launch {
                val result = installer.downloadAndInstall(
                    url = url,
                    expectedPackage = apk.packageName,
                    expectedSha256 = apk.sha256,
                )
                result.exceptionOrNull()?.let { e ->
                    Log.w(TAG, "install ${apk.packageName} failed: ${e.message}")
                }
                if (result.isSuccess) {
                    Log.i(TAG, "install ${apk.packageName} done (v${apk.versionCode})")
                }
            }
        }
    }

    companion object { private const val TAG = "ApkInstallOrch" }
}
