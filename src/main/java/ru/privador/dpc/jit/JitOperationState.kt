/*
 * Models one operation's lifecycle: idle, running with string resource IDs for its title and hint,
 * or finished with a success flag, message and optional details.
 */
package ru.privador.dpc.jit

sealed class JitOperationState {
    data object Idle : JitOperationState()
    data class Running(val kind: Kind, @androidx.annotation.StringRes val titleRes: Int, @androidx.annotation.StringRes val hintRes: Int) : JitOperationState()
    data class Result(
        val kind: Kind,
        val success: Boolean,
        val message: String,
        val details: String?
    ) : JitOperationState()

    /**
     * Both Running and Result carry a Kind, so an outcome can be matched to the operation that
     * produced it.
     */
    enum class Kind {
        DEBUG_LOGS,
        RESTART_APP,
        INSTALL_APK,
        REBOOT,
        EXIT_KIOSK,
    }
}
