/*
 * Captures a flag, an action and the changed mask for the protected hero section so the Compose
 * runtime can call it again; invoke unboxes the Integer flags and forwards everything, together
 * with the Composer, to that composable.
 */
package ru.privador.dpc.enrollment;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/* Recomposition lambda of the protected hero section of the status screen. */
public final class StatusScreenLambda implements Function2 {

    public final boolean flag;

    public final Function0 action;

    public final int changed;

    public StatusScreenLambda(boolean flag, int changed, Function0 action) {
        this.flag = flag;
        this.action = action;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        int intValue = ((Integer) flags).intValue();
        return StatusScreenKt.invokeProtectedHero(this.flag, this.action, this.changed, (Composer) composer, intValue);
    }
}
