/*
 * Adapts a captured callback and a Compose MutableState into a no-argument function, so one class
 * serves two confirm handlers; invoke passes both captured values to the handler that id picks.
 */
package ru.privador.dpc.enrollment;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function0;

/* Actions that combine a callback with a dialog state; id selects the target. */
public final class EnrollmentActionWrapper implements Function0 {

    public final int id;

    public final Function0 action;

    public final MutableState state;

    public EnrollmentActionWrapper(Function0 action, MutableState state, int id) {
        this.id = id;
        this.action = action;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        // Id 0 goes to the privacy-consent decline handler; every other id, for example 1 or 5,
        // falls through to the unenroll confirmation.
        switch (this.id) {
            case 0:
                return PrivacyConsentScreenKt$PrivacyConsentScreen$3.onDeclineConfirmed(this.action, this.state);
            default:
                return StatusScreenKt$StatusScreenHost$8.confirmUnenroll(this.action, this.state);
        }
    }
}
