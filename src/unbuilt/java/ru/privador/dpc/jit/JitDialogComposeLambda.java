package ru.privador.dpc.jit;

import androidx.compose.runtime.Composer;

import o3.a_2;
import o3.e_2;

import ru.privador.dpc.remoteassist.RemoteAssistActivityKt;

/* Recomposition lambdas of two-button dialogs; id selects which composable is called again. */
public final class JitDialogComposeLambda implements e_2 {

    public final int id;

    public final a_2 first;

    public final a_2 second;

    public final int changed;

    public JitDialogComposeLambda(a_2 first, a_2 second, int changed, int id) {
        this.id = id;
        this.first = first;
        this.second = second;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        int intValue = ((Integer) flags).intValue();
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
