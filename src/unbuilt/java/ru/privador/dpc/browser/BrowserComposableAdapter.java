/*
 * Restarts one of three composables with arguments captured at construction, so the Compose
 * runtime can call it later with only a Composer and a changed mask. invoke switches on kind: 0
 * renders the managed browser UI, 1 the QR scanner overlay, and any other value the header
 * key-value row of the policy failure details screen. context and contract are untyped and are
 * cast inside each branch, so the objects given to the constructor must match the kind.
 */
package ru.privador.dpc.browser;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

import ru.privador.core.models.BrowserPolicy;
import ru.privador.dpc.enrollment.QrScannerActivity;
import ru.privador.dpc.policy.PolicyFailureDetailsActivityKt;

/**
 * Composable lambda shared by several screens; {@code kind} selects which
 * composable it restarts with the captured arguments.
 */
public final class BrowserComposableAdapter implements Function2 {
    @Override
    public Object invoke(Object first, Object second) {
        // A kind outside 0 and 1, such as 2 or 7, reaches the default branch. An object of the
        // wrong type fails with ClassCastException at its cast, and a null second argument fails
        // with NullPointerException when it is unboxed.
        switch (kind) {
            case 0: {
                Composer composer = (Composer) first;
                int changed = (Integer) second;
                return ManagedBrowserActivity.invokeBrowserUI(
                        (ManagedBrowserActivity) context,
                        (BrowserPolicy) contract,
                        changedFlags,
                        composer,
                        changed
                );
            }
            case 1:
                return QrScannerActivity.scannerOverlayContent(
                        (QrScannerActivity) context,
                        (BoxScope) contract,
                        changedFlags,
                        (Composer) first,
                        (Integer) second
                );
            default:
                return PolicyFailureDetailsActivityKt.renderHeaderKv(
                        (String) context,
                        (String) contract,
                        changedFlags,
                        (Composer) first,
                        (Integer) second
                );
        }
    }

    public final Object context;
    public final int changedFlags;
    public final Object contract;
    public final int kind;

    /**
     * The parameter order (changedFlags, kind, context, contract) differs from the field order, so
     * callers pass the mask first and the selector second.
     */
    public BrowserComposableAdapter(int changedFlags, int kind, Object context, Object contract) {
        this.kind = kind;
        this.context = context;
        this.contract = contract;
        this.changedFlags = changedFlags;
    }
}
