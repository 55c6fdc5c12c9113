/*
 * Maps an id to one of nine handlers that take one argument. Eight set accessibility semantics on
 * a SemanticsPropertyReceiver, and one returns a list key for a candidate package. Only the id is
 * captured, so instances with the same id behave the same.
 */
package ru.privador.dpc.jit;

import androidx.compose.ui.semantics.SemanticsPropertyReceiver;

import kotlin.jvm.functions.Function1;

/* Semantics and item key callbacks of the JIT screens; id selects the target. */
public final class JitSemanticsCallback implements Function1 {

    public final int id;

    public JitSemanticsCallback(int id) {
        this.id = id;
    }

    @Override
    public final Object invoke(Object value) {
        // Ids 0 to 7 cast the value to SemanticsPropertyReceiver. Every other id, for example 8,
        // casts it to a CandidatePackage, so passing a receiver there throws ClassCastException.
        switch (this.id) {
            case 0:
                return ComposableSingletons$JitServiceActivityKt$3.applyHeading((SemanticsPropertyReceiver) value);
            case 1:
                return ComposableSingletons$JitServiceActivityKt$11.applyContentDescription((SemanticsPropertyReceiver) value);
            case 2:
                return ComposableSingletons$JitServiceDialogsKt$3.applyHeading((SemanticsPropertyReceiver) value);
            case 3:
                return ComposableSingletons$JitServiceDialogsKt$6.applyHeading((SemanticsPropertyReceiver) value);
            case 4:
                return ComposableSingletons$JitServiceDialogsKt$9.applyLiveRegionSemantics((SemanticsPropertyReceiver) value);
            case 5:
                return JitProgressDialogKt$JitProgressDialog$3.setHeadingSemantics((SemanticsPropertyReceiver) value);
            case 6:
                return JitServiceActivityKt$JitServiceScreen$2$1$17.applyLiveRegionSemantics((SemanticsPropertyReceiver) value);
            case 7:
                return JitServiceActivityKt$JitServiceScreen$2$1$5.setAssertiveLiveRegion((SemanticsPropertyReceiver) value);
            default:
                return JitServiceActivityKt$RestartAppPickerDialog$2.packageKey((JitRestartAppHandler.CandidatePackage) value);
        }
    }
}
