package ru.privador.dpc.jit

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.InstallMobile
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import ru.privador.dpc.R

/**
 * Service actions of a JIT session, in button order. [wireAction] is the name used in the
 * session's `allowed_actions` and in the action reports.
 */
enum class JitServiceAction(val wireAction: String, val icon: ImageVector) {
    REBOOT("reboot", Icons.Filled.RestartAlt),
    RESTART_APP("restart_app", Icons.Filled.Refresh),
    INSTALL_APK("install_apk", Icons.Filled.InstallMobile),
    EXIT_KIOSK("exit_kiosk", Icons.AutoMirrored.Filled.ExitToApp),
    DEBUG_LOGS("debug_logs", Icons.Filled.BugReport),
    OPEN_SETTINGS("open_settings", Icons.Filled.Settings);

    fun a11yDescFor(): Int = when (this) {
        OPEN_SETTINGS    -> R.string.jit_a11y_action_open_settings
        INSTALL_APK      -> R.string.jit_a11y_action_install_apk
        EXIT_KIOSK       -> R.string.jit_a11y_action_exit_kiosk
        RESTART_APP      -> R.string.jit_a11y_action_restart_app
        REBOOT           -> R.string.jit_a11y_action_reboot
        DEBUG_LOGS       -> R.string.jit_a11y_action_debug_logs
    }

    fun labelRes(): Int = when (this) {
        OPEN_SETTINGS    -> R.string.jit_action_open_settings
        INSTALL_APK      -> R.string.jit_action_install_apk
        EXIT_KIOSK       -> R.string.jit_action_exit_kiosk
        RESTART_APP      -> R.string.jit_action_restart_app
        REBOOT           -> R.string.jit_action_reboot
        DEBUG_LOGS       -> R.string.jit_action_debug_logs
    }

    companion object {
        /** The action of an `allowed_actions` entry (`restart_app:<pkg>` included), or null when unknown. */
        fun resolve(raw: String): JitServiceAction? =
            entries.firstOrNull { it.wireAction == raw.substringBefore(':') }

        /** The package of a `restart_app:<pkg>` entry, or null when it names none. */
        fun parseTarget(raw: String): String? =
            raw.takeIf { it.startsWith(RESTART_APP.wireAction + ":") }
                ?.substringAfter(':')?.trim()?.takeIf { it.isNotEmpty() }
    }
}
