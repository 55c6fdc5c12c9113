/*
 * Maps kinds 0 to 10 to eleven handlers, and each handler receives the single captured
 * MutableState; any other kind calls onAlertDismissed. The handlers cover declining and requesting
 * consent, help toggles on the enrollment screen, the privacy consent decline dialog, and the
 * status screen's help and unenroll dialogs.
 */
package ru.privador.dpc.enrollment;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function0;

/**
 * No-argument action of the enrollment, consent and status screens bound to one
 * state holder; {@code kind} selects the handler.
 */
public final class ScreenStateDispatcher implements Function0 {
    public final MutableState screen;
    public final int kind;

    public ScreenStateDispatcher(MutableState screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }
    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return EnrollmentActivity$renderUi$1$1.declineConsent(screen);
            case 1:
                return EnrollmentActivity$renderUi$1$1.requestConsent(screen);
            case 2:
                // Cases 2 and 3 call methods with the same name in different classes. Choosing the
                // wrong kind still compiles and runs against the same state.
                return EnrollmentActivityKt$EnrollScreenHost$3.toggleHelpExpanded(screen);
            case 3:
                return EnrollmentActivityKt$EnrollScreenHost$3$1$5.toggleHelpExpanded(screen);
            case 4:
                return PrivacyConsentScreenKt$PrivacyConsentScreen$1.onDeclineClick(screen);
            case 5:
                return PrivacyConsentScreenKt$PrivacyConsentScreen$4.closeDeclineDialog(screen);
            case 6:
                return StatusScreenKt$StatusScreenHost$1$1$1$2$1.openHelp(screen);
            case 7:
                return StatusScreenKt$StatusScreenHost$1$1$1$5$1.openUnenrollDialog(screen);
            case 8:
                return StatusScreenKt$StatusScreenHost$9.dismissUnenrollDialog(screen);
            case 9:
                return PrivacyConsentScreenKt.hideDeclineDialog(screen);
            case 10:
                return StatusScreenKt.onHelpDialogClosed(screen);
            // Kind 11, or any value outside 0 to 10 such as -1, calls onAlertDismissed.
            default:
                return StatusScreenKt.onAlertDismissed(screen);
        }
    }

}
