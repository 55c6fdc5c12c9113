/*
 * Binds the scanner activity to a no-argument function; invoke passes the activity to one of two
 * scanner handlers that id picks.
 */
package ru.privador.dpc.enrollment;

import kotlin.jvm.functions.Function0;

/* Actions of the QR scanner screen; id selects the target. */
public final class QrScannerAction implements Function0 {

    public final int id;

    public final QrScannerActivity activity;

    public QrScannerAction(QrScannerActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Id 0 cancels scanning; every other id dismisses the scanner.
        switch (this.id) {
            case 0:
                return QrScannerActivity$onCreate$1$1.cancelScanning(this.activity);
            default:
                return QrScannerActivity$onCreate$1$1.dismissScanner(this.activity);
        }
    }
}
