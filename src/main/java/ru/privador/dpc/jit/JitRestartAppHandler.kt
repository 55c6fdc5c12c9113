package ru.privador.dpc.jit

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * «Перезапустить любое приложение».
 *
 * Перезапуск делается через `clearApplicationUserData` от имени
 * device owner: данные пакета очищаются, результат приходит в callback.
 *
 * **Guard'ы:**
 *  - Нельзя restart'ить СЕБЯ — refuse-path явный.
 *  - Нельзя restart'ить пакет, который не установлен — мы проверяем
 *    PackageManager отдельно перед вызовом DPM.
 */
class JitRestartAppHandler(
    private val context: Context,
    private val dpm: DevicePolicyManager,
    private val admin: ComponentName
) {

    /**
     * Результат операции.
     */
    data class RestartResult(
        val packageName: String,
        val success: Boolean,
        val reason: String
    )

    /**
     * Перезапустить произвольное приложение через clearApplicationUserData.
     *
     * @return RestartResult с reason="cleared" | "timeout_or_failed" | "refuse_self" |
     *         "not_installed" | "not_device_owner" | "empty_package" | "security:..." |
     *         сообщение исключения | "error".
     */
    suspend fun clearAndRestart(packageName: String): RestartResult {
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            return RestartResult(packageName, false, "not_device_owner")
        }
        if (packageName.isBlank()) {
            return RestartResult(packageName, false, "empty_package")
        }
        if (packageName == context.packageName) {
            // Свой пакет не очищаем.
            Log.w(TAG, "refuse to clear own DPC package")
            return RestartResult(packageName, false, "refuse_self")
        }

        // Pre-check: пакет установлен? Проверяем заранее, чтобы вернуть
        // структурированный reason.
        val installed = try {
            context.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (_: Throwable) {
            false
        }
        if (!installed) {
            return RestartResult(packageName, false, "not_installed")
        }

        val signal = CompletableDeferred<Boolean>()
        try {
            dpm.clearApplicationUserData(
                admin,
                packageName,
                context.mainExecutor
            ) { _, succeeded ->
                if (!signal.isCompleted) signal.complete(succeeded)
            }
            val succeeded = withTimeoutOrNull(CLEAR_TIMEOUT_MS) {
                signal.await()
            } ?: false
            return if (succeeded) {
                RestartResult(packageName, true, "cleared")
            } else {
                RestartResult(packageName, false, "timeout_or_failed")
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: SecurityException) {
            Log.w(TAG, "clearApplicationUserData security: ${e.message}")
            return RestartResult(packageName, false, "security:${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "clearApplicationUserData error: ${e.message}")
            return RestartResult(packageName, false, e.message ?: "error")
        }
    }

    /**
     * Список установленных пакетов для UI выпадающего меню.
     * Filter:
     *   - только пользовательские приложения (FLAG_SYSTEM не установлен
     *     ИЛИ обновлённое системное приложение)
     *   - НЕ сам DPC
     *   - только включённые (enabled)
     * Возвращает список уже отсортированный по label (алфавит).
     */
    fun listCandidatePackages(): List<CandidatePackage> {
        val pm = context.packageManager
        val self = context.packageName
        return pm.getInstalledApplications(PackageManager.GET_META_DATA)
            .asSequence()
            .filter { it.isCandidatePackage(self) }
            .map { it.buildCandidatePackage(pm) }
            .toList()
            .sortedBy { it.label.lowercase() }
    }

    data class CandidatePackage(
        val packageName: String,
        val label: String
    )

    companion object {
        private const val TAG = "JitRestartAppHandler"

        /**
         * Сколько ждём callback от clearApplicationUserData.
         */
        private const val CLEAR_TIMEOUT_MS = 10_000L
    }
}

/**
 * Pre-filter для списка кандидатов.
 *
 * Контракт: пакет годится для restart, если:
 *  - НЕ system core (FLAG_SYSTEM не установлен) ИЛИ обновлённое системное
 *    приложение (FLAG_UPDATED_SYSTEM_APP)
 *  - не DPC (`pkg != self`)
 *  - приложение включено (`enabled = true`)
 */
private fun ApplicationInfo.isCandidatePackage(selfPackage: String): Boolean {
    val userOrUpdated = (flags and ApplicationInfo.FLAG_SYSTEM) == 0 ||
        (flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    if (!userOrUpdated) return false
    if (packageName == selfPackage) return false
    if (!enabled) return false
    return true
}

private fun ApplicationInfo.buildCandidatePackage(pm: PackageManager): JitRestartAppHandler.CandidatePackage {
    val label = try {
        pm.getApplicationLabel(this).toString()
    } catch (_: Throwable) {
        packageName
    }
    return JitRestartAppHandler.CandidatePackage(
        packageName = packageName,
        label = label
    )
}
