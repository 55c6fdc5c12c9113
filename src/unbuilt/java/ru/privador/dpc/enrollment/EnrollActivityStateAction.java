/*
 * Runs one of two enrollment-activity handlers, and both receive the same activity and screen
 * state. Kind 0 unenrolls, and any other kind recomputes the phase. Both captured values are
 * typed, so no cast happens at invoke time.
 */
package ru.privador.dpc.enrollment;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function0;

/**
 * No-argument action of the enrollment UI bound to the activity and its screen state;
 * {@code kind} selects the handler.
 */
public final class EnrollActivityStateAction implements Function0 {
    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return EnrollmentActivity$renderUi$1$1.unenroll(
                        context,
                        screen
                );
            default:
                return EnrollmentActivity$renderUi$1$1.recomputePhase(
                        context,
                        screen
                );
        }
    }

    public final EnrollmentActivity context;
    public final MutableState screen;
    public final int kind;

    /**
     * kind is the last parameter. Any value other than 0, such as 1 or 5, selects recomputePhase.
     */
    public EnrollActivityStateAction(EnrollmentActivity context, MutableState screen, int kind) {
        this.kind = kind;
        this.context = context;
        this.screen = screen;
    }
}
