package ru.privador.dpc.enrollment;

import Z2.f_2;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.graphics.vector.ImageVector;

import java.util.List;

import o3.a_2;
import o3.c_2;
import o3.e_2;

import ru.privador.core.models.Policy;
import ru.privador.dpc.jit.JitServiceActivityKt;
import ru.privador.dpc.jit.JitServiceDialogsKt;
import ru.privador.dpc.lostmode.LostScreenKt;

/* Recomposition lambdas of several screens; id selects which composable is called again. */
public final class EnrollmentComposeLambda implements e_2 {

    public final int id;

    public final Object first;

    public final Object second;

    public final Object third;

    public final int changed;

    public EnrollmentComposeLambda(Object first, a_2 action, f_2 callback, int changed, int id) {
        this.id = id;
        this.first = first;
        this.third = action;
        this.second = callback;
        this.changed = changed;
    }

    public EnrollmentComposeLambda(Object first, Object second, Object third, int changed, int id) {
        this.id = id;
        this.first = first;
        this.second = second;
        this.third = third;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        switch (this.id) {
            case 0:
                return PrivacyConsentScreenKt.recomposePrivacyConsentScreen((Policy) this.first, (c_2) this.second, (a_2) this.third, this.changed, (Composer) composer, ((Integer) flags).intValue());
            case 1:
                return StatusScreenKt.invokeSectionCard((String) this.first, (ImageVector) this.second, (o3.f_2) this.third, this.changed, (Composer) composer, ((Integer) flags).intValue());
            case 2:
                return StatusScreenKt.invokeInfoRow((ImageVector) this.first, (String) this.second, (String) this.third, this.changed, (Composer) composer, ((Integer) flags).intValue());
            case 3:
                return StatusScreenKt.invokeHelpDialog((String) this.first, (a_2) this.third, (c_2) this.second, this.changed, (Composer) composer, ((Integer) flags).intValue());
            case 4:
                int intValue = ((Integer) flags).intValue();
                return JitServiceActivityKt.invokeJitServiceScreen((o3.f_2) this.first, (a_2) this.third, (a_2) this.second, this.changed, (Composer) composer, intValue);
            case 5:
                return JitServiceActivityKt.invokeRestartAppPickerDialog((List) this.first, (c_2) this.second, (a_2) this.third, this.changed, (Composer) composer, ((Integer) flags).intValue());
            case 6:
                return JitServiceDialogsKt.recomposeRestartAppConfirmDialog((String) this.first, (a_2) this.third, (a_2) this.second, this.changed, (Composer) composer, ((Integer) flags).intValue());
            default:
                return LostScreenKt.lostScreenRestart((String) this.first, (String) this.second, (a_2) this.third, this.changed, (Composer) composer, ((Integer) flags).intValue());
        }
    }
}
