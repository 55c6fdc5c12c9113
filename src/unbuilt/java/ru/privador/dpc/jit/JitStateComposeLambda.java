/*
 * Captures one argument and the changed mask so the Compose runtime can call one of three
 * composables again. The target slot is cast according to id: a running JIT operation state for id
 * 0, a policy failure record for id 1, and a String for any other id.
 */
package ru.privador.dpc.jit;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

import ru.privador.dpc.policy.PolicyFailureDetailsActivityKt;
import ru.privador.dpc.policy.PolicyFailureRecord;

/* Recomposition lambdas taking one argument; id selects which composable is called again. */
public final class JitStateComposeLambda implements Function2 {

    public final int id;

    public final Object target;

    public final int changed;

    public JitStateComposeLambda(Object target, int changed, int id) {
        this.id = id;
        this.target = target;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        // Unboxes flags before the switch, so a null or non-Integer flags value throws before any
        // composable runs.
        int intValue = ((Integer) flags).intValue();
        switch (this.id) {
            case 0:
                return JitProgressDialogKt.recomposeDialog((JitOperationState.Running) this.target, this.changed, (Composer) composer, intValue);
            case 1:
                return PolicyFailureDetailsActivityKt.renderFailuresList((PolicyFailureRecord) this.target, this.changed, (Composer) composer, intValue);
            default:
                return PolicyFailureDetailsActivityKt.renderFailureRow((String) this.target, this.changed, (Composer) composer, intValue);
        }
    }
}
