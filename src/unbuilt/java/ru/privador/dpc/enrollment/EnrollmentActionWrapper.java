package ru.privador.dpc.enrollment;

import androidx.compose.runtime.MutableState;

import o3.a_2;

/* Actions that combine a callback with a dialog state; id selects the target. */
public final class EnrollmentActionWrapper implements a_2 {

    public final int id;

    public final a_2 action;

    public final MutableState state;

    public EnrollmentActionWrapper(a_2 action, MutableState state, int id) {
        this.id = id;
        this.action = action;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            case 0:
                return PrivacyConsentScreenKt$PrivacyConsentScreen$3.onDeclineConfirmed(this.action, this.state);
            default:
                return StatusScreenKt$StatusScreenHost$8.confirmUnenroll(this.action, this.state);
        }
    }
}
