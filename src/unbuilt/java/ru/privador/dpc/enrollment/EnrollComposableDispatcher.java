/*
 * Restarts one of four composables that each take a single Function0 callback. Kind 0 selects the
 * consent-declined screen, 1 the status screen host, 2 the no-PIN placeholder, and any other value
 * the policy failure details screen. Every branch passes the captured content and changedFlags,
 * then the Composer and the changed mask supplied by the runtime.
 */
package ru.privador.dpc.enrollment;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import ru.privador.dpc.policy.PolicyFailureDetailsActivityKt;

/**
 * Composable lambda shared by several screens that take a single callback;
 * {@code kind} selects which composable it restarts.
 */
public final class EnrollComposableDispatcher implements Function2 {
    @Override
    public Object invoke(Object first, Object second) {
        // Kinds 3, 4 or -1 all reach the default branch. A null second argument throws
        // NullPointerException when it is unboxed from Integer.
        switch (kind) {
            case 0:
                return ConsentDeclinedScreenKt.invokeConsentDeclinedScreen(
                        content,
                        changedFlags,
                        (Composer) first,
                        (Integer) second
                );
            case 1:
                return StatusScreenKt.invokeStatusScreenHost(
                        content,
                        changedFlags,
                        (Composer) first,
                        (Integer) second
                );
            case 2:
                return PolicyFailureDetailsActivityKt.renderNoPinPlaceholder(
                        content,
                        changedFlags,
                        (Composer) first,
                        (Integer) second
                );
            default:
                return PolicyFailureDetailsActivityKt.renderPolicyFailureDetailsScreen(
                        content,
                        changedFlags,
                        (Composer) first,
                        (Integer) second
                );
        }
    }

    public final Function0 content;
    public final int changedFlags;
    public final int kind;

    /**
     * The parameter order (changedFlags, kind, content) differs from the field order. Both leading
     * parameters are int, so swapping them compiles.
     */
    public EnrollComposableDispatcher(int changedFlags, int kind, Function0 content) {
        this.kind = kind;
        this.content = content;
        this.changedFlags = changedFlags;
    }
}
