/*
 * Holds one captured value and turns it into a one-argument function for ten handlers. Most apply
 * accessibility semantics built from a captured String. One tests an ApplicationInfo against a
 * captured String, and one filters PIN digits into a captured MutableState.
 */
package ru.privador.dpc.jit;

import android.content.pm.ApplicationInfo;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.semantics.SemanticsPropertyReceiver;

import kotlin.jvm.functions.Function1;

/* Callbacks that carry one captured value; id selects the target. */
public final class JitStringSemanticsCallback implements Function1 {

    public final int id;

    public final Object target;

    /**
     * The target type must match the id: a String for ids 0 to 8 and a MutableState for any other
     * id. The cast happens only when invoke runs, not here.
     */
    public JitStringSemanticsCallback(Object target, int id) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final Object invoke(Object value) {
        // Ids 0 to 7 expect a SemanticsPropertyReceiver as value and id 8 an ApplicationInfo. Any
        // other id, for example 9, expects a String, and a different type throws
        // ClassCastException.
        switch (this.id) {
            case 0:
                return JitProgressDialogKt$JitProgressDialog$4.setLiveDescription((String) this.target, (SemanticsPropertyReceiver) value);
            case 1:
                return JitServiceActivityKt$JitServiceScreen$2.headingSemantics((String) this.target, (SemanticsPropertyReceiver) value);
            case 2:
                return JitServiceActivityKt$JitServiceScreen$2.contentDescriptionSemantics((String) this.target, (SemanticsPropertyReceiver) value);
            case 3:
                return JitServiceActivityKt$JitServiceScreen$2.buttonSemantics((String) this.target, (SemanticsPropertyReceiver) value);
            case 4:
                return JitServiceActivityKt$JitServiceScreen$2$1$4.applyPinDialogSemantics((String) this.target, (SemanticsPropertyReceiver) value);
            case 5:
                return JitServiceActivityKt$JitServiceScreen$2$1$5.applyContentDescription((String) this.target, (SemanticsPropertyReceiver) value);
            case 6:
                return JitServiceDialogsKt$JitExitKioskConfirmDialog$3.applyLiveRegionSemantics((String) this.target, (SemanticsPropertyReceiver) value);
            case 7:
                return JitServiceDialogsKt$JitRestartAppConfirmDialog$3.applyLiveRegionSemantics((String) this.target, (SemanticsPropertyReceiver) value);
            case 8:
                return JitRestartAppHandler.isCandidatePackage((String) this.target, (ApplicationInfo) value);
            default:
                // Here the roles swap: the captured target is the state, and the incoming value is
                // the String to filter.
                return JitServiceActivityKt$JitServiceScreen$2$1$5.filterPinDigits((MutableState) this.target, (String) value);
        }
    }
}
