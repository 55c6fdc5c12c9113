/*
 * Holds the arguments of the enrollment screen host and replays them when Compose restarts the
 * composable. Those arguments are the scan and redeem callbacks, the completion callback, the
 * prefill data and two int masks. Kind 0 calls the entry point with defaults, and any other kind
 * calls the one with flags. Both calls get the same arguments in the same order, followed by the
 * Composer and the changed mask.
 */
package ru.privador.dpc.enrollment;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Restarts the enrollment screen host composable with its captured arguments;
 * {@code kind} selects which of its two entry points is used.
 */
public final class EnrollScreenComposable implements Function2 {
    @Override
    public Object invoke(Object p1, Object p2) {
        switch (kind) {
            case 0:
                // A null second argument throws NullPointerException when it is unboxed from
                // Integer, in either branch.
                return EnrollmentActivityKt.enrollScreenHostWithDefaults(
                        onScan,
                        onRedeem,
                        onEnrolledOk,
                        prefill,
                        changedFlags,
                        defaultFlags,
                        (Composer) p1,
                        (Integer) p2
                );
            default:
                return EnrollmentActivityKt.enrollScreenHostWithFlags(
                        onScan,
                        onRedeem,
                        onEnrolledOk,
                        prefill,
                        changedFlags,
                        defaultFlags,
                        (Composer) p1,
                        (Integer) p2
                );
        }
    }

    public final Function2 onRedeem;
    public final Function0 onEnrolledOk;
    public final EnrollmentActivity.EnrollPrefill prefill;
    public final int changedFlags;
    public final int defaultFlags;
    public final int kind;
    public final Function1 onScan;

    /**
     * changedFlags and defaultFlags are both int, so swapping them at a call site compiles
     * silently.
     */
    public EnrollScreenComposable(Function1 onScan, Function2 onRedeem, Function0 onEnrolledOk, EnrollmentActivity.EnrollPrefill prefill, int changedFlags, int defaultFlags, int kind) {
        this.kind = kind;
        this.onScan = onScan;
        this.onRedeem = onRedeem;
        this.onEnrolledOk = onEnrolledOk;
        this.prefill = prefill;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }
}
