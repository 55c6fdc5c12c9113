package ru.privador.dpc.enrollment;

/**
 * Result callback registered by the enrollment and QR scanner activities;
 * {@code kind} selects the activity that handles the result.
 */
public final class EnrollEventConsumer implements e.b_2 {
    @Override
    public void a(Object p) {
        switch (kind) {
            case 0:
                EnrollmentActivity.onScannerResult((EnrollmentActivity) context, (e.a_2) p);
                return;
            default:
                QrScannerActivity.onPermissionResult((QrScannerActivity) context, (Boolean) p);
                return;
        }
    }

    public final b.l_2 context;
    public final int kind;

    public EnrollEventConsumer(b.l_2 context, int kind) {
        this.kind = kind;
        this.context = context;
    }
}
