/*
 * Binds one MutableState to a no-argument function so that a dialog of the JIT service screen is
 * dismissed by passing that state to its handler.
 */
package ru.privador.dpc.jit;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function0;

/* Dialog dismiss actions of the JIT service screen; id selects the target. */
public final class JitScreenStateAction implements Function0 {

    public final int id;

    public final MutableState state;

    public JitScreenStateAction(MutableState state, int id) {
        this.id = id;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        // Ids 0 to 4 dismiss the restart app, reboot, exit kiosk, debug logs and restart picker
        // dialogs, and any other id, such as 5, dismisses the debug logs confirmation. The
        // captured state must be the one the chosen handler changes.
        switch (this.id) {
            case 0:
                return JitServiceActivityKt$JitServiceScreen$2.dismissRestartApp(this.state);
            case 1:
                return JitServiceActivityKt$JitServiceScreen$2.dismissReboot(this.state);
            case 2:
                return JitServiceActivityKt$JitServiceScreen$2.dismissExitKiosk(this.state);
            case 3:
                return JitServiceActivityKt$JitServiceScreen$2.dismissDebugLogs(this.state);
            case 4:
                return JitServiceActivityKt$JitServiceScreen$2.dismissRestartPicker(this.state);
            default:
                return JitServiceActivityKt$JitServiceScreen$2$1$16.dismissDebugLogsConfirm(this.state);
        }
    }
}
