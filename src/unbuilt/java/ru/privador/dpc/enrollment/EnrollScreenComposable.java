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
                return EnrollmentActivityKt.enrollScreenHostWithDefaults(
                        content,
                        body,
                        footer,
                        prefill,
                        changedFlags,
                        defaultFlags,
                        (Composer) p1,
                        (Integer) p2
                );
            default:
                return EnrollmentActivityKt.enrollScreenHostWithFlags(
                        content,
                        body,
                        footer,
                        prefill,
                        changedFlags,
                        defaultFlags,
                        (Composer) p1,
                        (Integer) p2
                );
        }
    }

    public final Function2 body;
    public final Function0 footer;
    public final EnrollmentActivity.EnrollPrefill prefill;
    public final int changedFlags;
    public final int defaultFlags;
    public final int kind;
    public final Function1 content;

    public EnrollScreenComposable(Function1 content, Function2 body, Function0 footer, EnrollmentActivity.EnrollPrefill prefill, int changedFlags, int defaultFlags, int kind) {
        this.kind = kind;
        this.content = content;
        this.body = body;
        this.footer = footer;
        this.prefill = prefill;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }
}
