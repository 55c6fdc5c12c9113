/*
 * Receives a QR string and a boolean from the enrollment screen and forwards both to
 * handleScanResult, together with six captured screen objects. Those objects are the redeem
 * callback, the loading state, the coroutine scope, the snackbar host, the completion callback and
 * the manual-entry state.
 */
package ru.privador.dpc.enrollment;

import androidx.compose.material3.SnackbarHostState;
import androidx.compose.runtime.MutableState;

import kotlinx.coroutines.CoroutineScope;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Handles a scanned or entered QR value together with its flag on the enrollment screen.
 */
public final class EnrollSubmitHandler implements Function2 {
    @Override
    public Object invoke(Object first, Object second) {
        String value = (String) first;
        // Unboxing a null second argument throws NullPointerException before the handler runs.
        boolean isScan = (Boolean) second;
        // This argument order differs from the constructor order. loading and manualExpanded are
        // both MutableState, so exchanging them here or at a call site compiles.
        return EnrollmentActivityKt$EnrollScreenHost$3.handleScanResult(
                onRedeem,
                loading,
                scope,
                snackbarHost,
                onEnrolledOk,
                manualExpanded,
                value,
                isScan
        );
    }

    public final MutableState loading;
    public final CoroutineScope scope;
    public final SnackbarHostState snackbarHost;
    public final Function0 onEnrolledOk;
    public final MutableState manualExpanded;
    public final Function2 onRedeem;

    /**
     * The constructor takes loading first and onRedeem second, unlike the call order used in
     * invoke.
     */
    public EnrollSubmitHandler(MutableState loading, Function2 onRedeem, MutableState manualExpanded, CoroutineScope scope, SnackbarHostState snackbarHost, Function0 onEnrolledOk) {
        this.onRedeem = onRedeem;
        this.loading = loading;
        this.scope = scope;
        this.snackbarHost = snackbarHost;
        this.onEnrolledOk = onEnrolledOk;
        this.manualExpanded = manualExpanded;
    }
}
