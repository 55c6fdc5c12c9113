/*
 * Captures two callbacks and the changed mask so the Compose runtime can call one of three
 * two-button composables again. invoke unboxes flags once, before the switch, and passes the two
 * callbacks in their stored order.
 */
package ru.privador.dpc.jit;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import ru.privador.dpc.remoteassist.RemoteAssistActivityKt;

/* Recomposition lambdas of two-button dialogs; id selects which composable is called again. */
public final class JitDialogComposeLambda implements Function2 {

    public final int id;

    public final Function0 first;

    public final Function0 second;

    public final int changed;

    public JitDialogComposeLambda(Function0 first, Function0 second, int changed, int id) {
        this.id = id;
        this.first = first;
        this.second = second;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        int intValue = ((Integer) flags).intValue();
        // Id 0 redraws the reboot confirmation and id 1 the kiosk exit confirmation; any other id,
        // such as 2, draws the remote assistance consent content.
        switch (this.id) {
            case 0:
                return JitServiceDialogsKt.recomposeRebootConfirmDialog(this.first, this.second, this.changed, (Composer) composer, intValue);
            case 1:
                return JitServiceDialogsKt.recomposeExitKioskConfirmDialog(this.first, this.second, this.changed, (Composer) composer, intValue);
            default:
                return RemoteAssistActivityKt.consentScreenContent(this.first, this.second, this.changed, (Composer) composer, intValue);
        }
    }
}
