/*
 * Kind 0 casts the captured object to EnrollQR and returns the result of tokenOf. Any other kind
 * casts it to EnrollmentActivity and returns the result of resolveApp. Pairing a kind with the
 * wrong object type throws ClassCastException at invoke.
 */
package ru.privador.dpc.enrollment;

import kotlin.jvm.functions.Function0;

import ru.privador.core.models.EnrollQR;

/** No-argument action of the enrollment flow; {@code kind} selects the handler. */
public final class EnrollNullaryAction implements Function0 {
    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return EnrollmentActivity$redeemAsync$1.tokenOf((EnrollQR) context);
            default:
                return EnrollmentActivity.resolveApp((EnrollmentActivity) context);
        }
    }

    public final Object context;
    public final int kind;

    public EnrollNullaryAction(Object context, int kind) {
        this.kind = kind;
        this.context = context;
    }
}
