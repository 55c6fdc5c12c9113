package ru.privador.dpc.enrollment;

import androidx.compose.runtime.Composer;

import o3.a_2;
import o3.e_2;

/* Recomposition lambda of the protected hero section of the status screen. */
public final class StatusScreenLambda implements e_2 {

    public final boolean flag;

    public final a_2 action;

    public final int changed;

    public StatusScreenLambda(boolean flag, int changed, a_2 action) {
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
