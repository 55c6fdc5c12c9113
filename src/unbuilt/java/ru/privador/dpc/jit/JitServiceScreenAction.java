/*
 * Captures what the confirm buttons of the JIT service screen dialogs need: two states, a
 * lifecycle coroutine scope, a Context, a text, a snackbar host and a three-argument callback.
 * invoke forwards them in one fixed order to the chosen confirm handler. All three handlers take
 * the same seven arguments, so one constructor serves them and only the id differs.
 */
package ru.privador.dpc.jit;

import android.content.Context;

import androidx.compose.material3.SnackbarHostState;
import androidx.compose.runtime.MutableState;
import androidx.lifecycle.LifecycleCoroutineScope;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

/* Confirm actions of the JIT service screen dialogs; id selects the target. */
public final class JitServiceScreenAction implements Function0 {

    public final int id;

    public final MutableState firstState;

    public final LifecycleCoroutineScope scope;

    public final Context context;

    public final String text;

    public final SnackbarHostState snackbarHostState;

    public final MutableState secondState;

    public final Function3 callback;

    public JitServiceScreenAction(MutableState firstState, LifecycleCoroutineScope scope, Context context, String text, SnackbarHostState snackbarHostState, MutableState secondState, Function3 callback, int id) {
        this.id = id;
        this.firstState = firstState;
        this.scope = scope;
        this.context = context;
        this.text = text;
        this.snackbarHostState = snackbarHostState;
        this.secondState = secondState;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Copies the fields into locals first; the values forwarded are the same either way, since
        // every field is final.
        int id = this.id;
        String text = this.text;
        SnackbarHostState snackbarHostState = this.snackbarHostState;
        MutableState firstState = this.firstState;
        LifecycleCoroutineScope scope = this.scope;
        Context context = this.context;
        MutableState secondState = this.secondState;
        Function3 callback = this.callback;
        // Id 0 confirms a reboot and id 1 an exit from kiosk mode; any other id, such as 2,
        // confirms the debug logs action. The argument order is identical in every branch, so
        // states and callback must be captured in constructor order.
        switch (id) {
            case 0:
                return JitServiceActivityKt$JitServiceScreen$2.confirmReboot(firstState, scope, context, text, snackbarHostState, secondState, callback);
            case 1:
                return JitServiceActivityKt$JitServiceScreen$2.confirmExitKiosk(firstState, scope, context, text, snackbarHostState, secondState, callback);
            default:
                return JitServiceActivityKt$JitServiceScreen$2$1$15.confirmDebugLogs(firstState, scope, context, text, snackbarHostState, secondState, callback);
        }
    }
}
