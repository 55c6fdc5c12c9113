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
        String prefill = (String) first;
        boolean screen = (Boolean) second;
        return EnrollmentActivityKt$EnrollScreenHost$3.handleScanResult(
                content,
                visible,
                scope,
                snackbarHost,
                onSubmit,
                dialogState,
                prefill,
                screen
        );
    }

    public final MutableState visible;
    public final CoroutineScope scope;
    public final SnackbarHostState snackbarHost;
    public final Function0 onSubmit;
    public final MutableState dialogState;
    public final Function2 content;

    public EnrollSubmitHandler(MutableState visible, Function2 content, MutableState dialogState, CoroutineScope scope, SnackbarHostState snackbarHost, Function0 onSubmit) {
        this.content = content;
        this.visible = visible;
        this.scope = scope;
        this.snackbarHost = snackbarHost;
        this.onSubmit = onSubmit;
        this.dialogState = dialogState;
    }
}
