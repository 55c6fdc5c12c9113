/*
 * Wraps one captured target as a one-argument function; invoke casts the incoming value to the
 * type the chosen handler expects and forwards it with the target.
 */
package ru.privador.dpc.enrollment;

import android.content.Context;

import kotlin.jvm.functions.Function1;

/* One-argument callbacks of the enrollment screens; id selects the target. */
public final class EnrollmentValueCallback implements Function1 {

    public final int id;

    public final Object target;

    public EnrollmentValueCallback(Object target, int id) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final Object invoke(Object value) {
        // Id 0 needs a Boolean value and a Function1 target, and a null Boolean throws on
        // unboxing. Id 1 needs a String with the scanner activity, and any other id a String with
        // a Context.
        switch (this.id) {
            case 0:
                return PrivacyConsentScreenKt$ConsentRow$1.onCheckedChange((Function1) this.target, ((Boolean) value).booleanValue());
            case 1:
                return QrScannerActivity$onCreate$1$1.onQrScanned((QrScannerActivity) this.target, (String) value);
            default:
                return StatusScreenKt.dialSupportPhone((Context) this.target, (String) value);
        }
    }
}
