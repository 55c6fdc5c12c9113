/*
 * Holds the arguments a composable needs so the Compose runtime can call it again through
 * invoke(composer, flags). The three Object slots are cast back to the target's parameter types on
 * each call. Whoever builds an instance must therefore store values that match the id it passes,
 * since a mismatch throws ClassCastException only at recomposition time. The captured changed
 * value and the unboxed flags both travel to the target unchanged.
 */
package ru.privador.dpc.enrollment;

import Z2.f_2;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.graphics.vector.ImageVector;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import ru.privador.core.models.Policy;
import ru.privador.dpc.jit.JitServiceActivityKt;
import ru.privador.dpc.jit.JitServiceDialogsKt;
import ru.privador.dpc.lostmode.LostScreenKt;

/* Recomposition lambdas of several screens; id selects which composable is called again. */
public final class EnrollmentComposeLambda implements Function2 {

    public final int id;

    /**
     * Generic slots whose meaning depends on id: a Policy for id 0, an ImageVector for id 2, a
     * Function3 for id 4, a List for id 5, and a String for ids 1, 3, 6 and the default.
     */
    public final Object first;

    public final Object second;

    public final Object third;

    public final int changed;

    /**
     * Stores action in third and callback in second, the reverse of their argument order, so
     * invoke reads the callback from second and the action from third.
     */
    public EnrollmentComposeLambda(Object first, Function0 action, f_2 callback, int changed, int id) {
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
        // Ids 0 to 6 each have their own case; any other value, such as 7 or 12, calls the lost
        // screen composable.
        switch (this.id) {
            case 0:
                return PrivacyConsentScreenKt.recomposePrivacyConsentScreen((Policy) this.first, (Function1) this.second, (Function0) this.third, this.changed, (Composer) composer, ((Integer) flags).intValue());
            case 1:
                return StatusScreenKt.invokeSectionCard((String) this.first, (ImageVector) this.second, (Function3) this.third, this.changed, (Composer) composer, ((Integer) flags).intValue());
            case 2:
                return StatusScreenKt.invokeInfoRow((ImageVector) this.first, (String) this.second, (String) this.third, this.changed, (Composer) composer, ((Integer) flags).intValue());
            case 3:
                // Here third is read before second because the target takes the Function0 before
                // the Function1, not in slot order.
                return StatusScreenKt.invokeHelpDialog((String) this.first, (Function0) this.third, (Function1) this.second, this.changed, (Composer) composer, ((Integer) flags).intValue());
            case 4:
                int intValue = ((Integer) flags).intValue();
                return JitServiceActivityKt.invokeJitServiceScreen((Function3) this.first, (Function0) this.third, (Function0) this.second, this.changed, (Composer) composer, intValue);
            case 5:
                return JitServiceActivityKt.invokeRestartAppPickerDialog((List) this.first, (Function1) this.second, (Function0) this.third, this.changed, (Composer) composer, ((Integer) flags).intValue());
            case 6:
                // Same swap as id 3: the Function0 in third is passed before the one in second.
                return JitServiceDialogsKt.recomposeRestartAppConfirmDialog((String) this.first, (Function0) this.third, (Function0) this.second, this.changed, (Composer) composer, ((Integer) flags).intValue());
            default:
                return LostScreenKt.lostScreenRestart((String) this.first, (String) this.second, (Function0) this.third, this.changed, (Composer) composer, ((Integer) flags).intValue());
        }
    }
}
