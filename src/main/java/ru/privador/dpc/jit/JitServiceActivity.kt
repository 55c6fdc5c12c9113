package ru.privador.dpc.jit

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.R
import ru.privador.dpc.kiosk.KioskManager

/**
 * Activity that hosts the JIT service actions. Its Compose UI is shown
 * inside MaterialTheme with FLAG_SECURE set; actions finish the activity
 * when there is no current JIT session or it has expired.
 */
class JitServiceActivity : ComponentActivity() {
    private val manager: JitSessionManager by lazy { (application as PrivadorDpcApp).jitManager }
    private val store: JitSessionStore by lazy { (application as PrivadorDpcApp).jitStore }
    private val dpm: DevicePolicyManager by lazy { getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager }
    private val adminCn: ComponentName by lazy {
        ComponentName(this, "ru.privador.dpc.admin.DeviceOwnerReceiver")
    }
    private val kioskMgr: KioskManager by lazy { KioskManager(this, dpm, adminCn) }
    private val kioskExit: JitKioskExitHandler by lazy { JitKioskExitHandler(this, dpm, adminCn, kioskMgr) }
    private val installer: JitInstallerHandler by lazy { JitInstallerHandler(this) }
    internal val restartHandler: JitRestartAppHandler by lazy { JitRestartAppHandler(this, dpm, adminCn) }
    private val logsHandler: JitDebugLogsHandler = JitDebugLogsHandler()

    // OpenDocument launcher used by install_apk to pick a local APK file.
    // The pending CompletableDeferred is set right before launch and
    // completed in the callback.
    private val apkPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        apkUriDeferred?.complete(uri)
        apkUriDeferred = null
    }
    private var apkUriDeferred: CompletableDeferred<Uri?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        setContent {
            MaterialTheme(content = JitServiceActivityContent(this@JitServiceActivity))
        }
    }

    /**
     * Performs an action for the current JIT session and returns its
     * outcome, or null when there is nothing to show.
     */
    internal suspend fun runAction(
        action: JitServiceAction,
        target: String?,
    ): JitActionOutcome? {
        val sess = store.current.value
        if (sess == null || sess.isExpired()) {
            finish()
            return null
        }
        // Only what the session allows: the action itself, or this very `restart_app:<pkg>` entry.
        if (!store.isActionAllowed(action.wireAction) && (target == null || !store.isActionAllowed(target))) {
            Log.w(TAG, "action ${action.wireAction} ($target) not allowed by session ${sess.sessionId}")
            return null
        }
        return when (action) {
            JitServiceAction.EXIT_KIOSK -> doExitKiosk()
            JitServiceAction.OPEN_SETTINGS -> { doOpenSettings(); null }
            JitServiceAction.INSTALL_APK -> doInstallApk()
            JitServiceAction.REBOOT -> doReboot()
            JitServiceAction.RESTART_APP -> {
                val pkg = target?.let { JitServiceAction.parseTarget(it) }
                if (pkg != null) doRestartApp(pkg) else {
                    // No target package given; the UI has to ask for one.
                    Log.d(TAG, "restart_app without target \u2014 UI must show picker")
                    null
                }
            }
            JitServiceAction.DEBUG_LOGS -> doDebugLogs()
        }
    }

    /**
     * Collects the debug logs, reports them with their sizes, and returns
     * an outcome that is successful when any bytes were sent.
     */
    private suspend fun doDebugLogs(): JitActionOutcome {
        return withContext(Dispatchers.Default) {
            val res = logsHandler.collect()
            manager.reportAction(
                "debug_logs",
                mapOf(
                    "size" to res.sentSizeBytes,
                    "raw_size" to res.rawSizeBytes,
                    "truncated" to res.truncated,
                    "logs_b64" to res.base64,
                ),
            )
            Log.i(TAG, "debug_logs uploaded bytes=${res.sentSizeBytes} truncated=${res.truncated}")
            JitActionOutcome(
                kind = JitOperationState.Kind.DEBUG_LOGS,
                success = res.sentSizeBytes > 0,
                messageRes = R.string.jit_result_debug_logs_ok,
                failureRes = R.string.jit_result_debug_logs_fail,
                details = "sent=${res.sentSizeBytes}B raw=${res.rawSizeBytes}B truncated=${res.truncated}",
            )
        }
    }

    /**
     * Disables kiosk mode through JitKioskExitHandler and reports whether
     * it succeeded. A thrown error counts as failure.
     */
    private fun doExitKiosk(): JitActionOutcome {
        val res: Result<Boolean> = runCatching { kioskExit.disable() }
        val ok = res.getOrDefault(false)
        manager.reportAction("exit_kiosk", mapOf("ok" to ok))
        return JitActionOutcome(
            kind = JitOperationState.Kind.EXIT_KIOSK,
            success = ok,
            messageRes = R.string.jit_result_exit_kiosk_ok,
            failureRes = R.string.jit_result_exit_kiosk_fail,
            details = null,
        )
    }

    /**
     * Lets the user pick a local APK file, waits for the choice and hands
     * it to JitInstallerHandler. The result is reported and returned as
     * the outcome.
     */
    private suspend fun doInstallApk(): JitActionOutcome {
        val pending = CompletableDeferred<Uri?>()
        apkUriDeferred = pending
        // Accept the APK MIME type as well as any other type.
        runCatching { apkPicker.launch(arrayOf("application/vnd.android.package-archive", "*/*")) }
            .onFailure { t ->
                Log.w(TAG, "apk picker: ${t.message}")
                // No picker to answer: the install fails here instead of waiting for a choice.
                apkUriDeferred = null
                return installFailed(t)
            }
        val uri = pending.await()
            ?: return JitActionOutcome(
                kind = JitOperationState.Kind.INSTALL_APK,
                success = true, // user cancelled — not an error
                messageRes = null,
                failureRes = null,
                details = null,
            )
        val res = installer.installFromUri(uri)
        manager.reportAction(
            "install_apk",
            mapOf(
                "package" to res.getOrNull()?.packageName,
                "version" to (res.getOrNull()?.versionName ?: ""),
            ).let { if (res.isFailure) mapOf("error" to (res.exceptionOrNull()?.message ?: "unknown")) else it },
        )
        return res.fold(
            onSuccess = { report ->
                JitActionOutcome(
                    kind = JitOperationState.Kind.INSTALL_APK,
                    success = true,
                    messageRes = R.string.jit_result_install_apk_ok,
                    failureRes = R.string.jit_result_install_apk_fail,
                    messageArg = report.packageName,
                    details = "package=${report.packageName} version=${report.versionName ?: "?"} size=${report.sizeBytes}B",
                )
            },
            onFailure = ::installFailed,
        )
    }

    private fun installFailed(t: Throwable) = JitActionOutcome(
        kind = JitOperationState.Kind.INSTALL_APK,
        success = false,
        messageRes = R.string.jit_result_install_apk_ok,
        failureRes = R.string.jit_result_install_apk_fail,
        details = "${t.javaClass.simpleName}: ${t.message}",
    )

    /**
     * Opens the system Settings app and reports the action, with the
     * error message if the start failed.
     */
    private fun doOpenSettings(): JitActionOutcome? {
        val res = runCatching {
            startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        manager.reportAction("open_settings", if (res.isFailure) mapOf("error" to res.exceptionOrNull()?.message) else emptyMap())
        if (res.isFailure) {
            Log.w(TAG, "open settings: ${res.exceptionOrNull()?.message}")
        }
        return null // side effect only, no outcome
    }

    /**
     * Reboots the device via DevicePolicyManager.reboot(admin). Only the
     * Device Owner can do this, so that is checked first. The outcome
     * tells whether the reboot request went through.
     */
    private fun doReboot(): JitActionOutcome {
        if (!dpm.isDeviceOwnerApp(packageName)) {
            return JitActionOutcome(
                kind = JitOperationState.Kind.REBOOT,
                success = false,
                messageRes = R.string.jit_result_reboot_scheduled,
                failureRes = R.string.jit_result_reboot_fail,
                details = "reboot requires Device Owner",
            )
        }
        manager.reportAction("reboot")
        val res = runCatching { dpm.reboot(adminCn) }
        return JitActionOutcome(
            kind = JitOperationState.Kind.REBOOT,
            success = res.isSuccess,
            messageRes = R.string.jit_result_reboot_scheduled,
            failureRes = R.string.jit_result_reboot_fail,
            details = res.exceptionOrNull()?.let { "${it.javaClass.simpleName}: ${it.message}" },
        )
    }

    /**
     * Clears and restarts the given package through JitRestartAppHandler
     * and reports the result.
     */
    private suspend fun doRestartApp(pkg: String): JitActionOutcome {
        val res = restartHandler.clearAndRestart(pkg)
        manager.reportAction(
            "restart_app",
            mapOf(
                "target_package" to res.packageName,
                "cleared" to res.success,
                "reason" to res.reason,
            ),
        )
        Log.i(TAG, "restart_app pkg=${res.packageName} ok=${res.success} reason=${res.reason}")
        return JitActionOutcome(
            kind = JitOperationState.Kind.RESTART_APP,
            success = res.success,
            messageRes = R.string.jit_result_restart_app_ok,
            failureRes = R.string.jit_result_restart_app_fail,
            messageArg = res.packageName,
            details = "package=${res.packageName} reason=${res.reason}",
        )
    }

    companion object {
        private const val TAG = "JitServiceActivity"
    }
}
