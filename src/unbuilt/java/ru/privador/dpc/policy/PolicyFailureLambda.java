package ru.privador.dpc.policy;

import androidx.compose.foundation.lazy.LazyListScope;
import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function1;

// kind 0 handles PIN input changes, any other kind fills the failure details list.
public final class PolicyFailureLambda implements Function1 {
    public final Object state;

    public PolicyFailureLambda(Object state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final Object invoke(Object arg0) {
        // state is cast by kind: kind 0 needs a MutableState, any other kind a
        // PolicyFailureRecord. A mismatch throws ClassCastException.
        switch (kind) {
            case 0: {
                // For kind 0, arg0 must be a String.
                String pin = (String) arg0;
                return PolicyFailureDetailsActivityKt$PinPromptDialog$4.onPinChange((MutableState) state, pin);
            }
            default: {
                LazyListScope scope = (LazyListScope) arg0;
                return PolicyFailureDetailsActivityKt.failureDetailsItems((PolicyFailureRecord) state, scope);
            }
        }
    }

    public final int kind;
}
