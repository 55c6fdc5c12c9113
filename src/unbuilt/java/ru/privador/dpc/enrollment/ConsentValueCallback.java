/*
 * Routes a changed input value, together with one shared MutableState, to one of six handlers.
 * Kind 0 treats the value as the raw QR string, and kinds 1 to 4 unbox it as the location,
 * network, periphery and remote-assist consent switches. Any other kind passes it as a String to
 * the PIN handler.
 */
package ru.privador.dpc.enrollment;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function1;

/**
 * Value-change callback of the enrollment, consent and PIN inputs bound to one
 * state holder; {@code kind} selects the handler.
 */
public final class ConsentValueCallback implements Function1 {
    public ConsentValueCallback(MutableState state, int kind) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public Object invoke(Object p) {
        switch (kind) {
            case 0:
                return EnrollmentActivityKt$EnrollScreenHost$3$1$4.onRawQrChanged(state, (String) p);
            case 1: {
                // Kinds 1 to 4 unbox a Boolean, so a null value throws NullPointerException and a
                // String throws ClassCastException. For example, kind 2 with Boolean.TRUE calls
                // onNetworkCheckedChange(state, true).
                boolean checked = (Boolean) p;
                return PrivacyConsentScreenKt$PrivacyConsentScreen$1.onLocationCheckedChange(state, checked);
            }
            case 2: {
                boolean checked = (Boolean) p;
                return PrivacyConsentScreenKt$PrivacyConsentScreen$1.onNetworkCheckedChange(state, checked);
            }
            case 3: {
                boolean checked = (Boolean) p;
                return PrivacyConsentScreenKt$PrivacyConsentScreen$1.onPeripheryCheckedChange(state, checked);
            }
            case 4: {
                boolean checked = (Boolean) p;
                return PrivacyConsentScreenKt$PrivacyConsentScreen$1.onRemoteAssistCheckedChange(state, checked);
            }
            default:
                // A kind such as 5 or 9 reaches this branch, which casts the value to String.
                return StatusScreenKt$PinPromptDialog$3.onPinChanged(state, (String) p);
        }
    }

    public final MutableState state;
    public final int kind;
}
