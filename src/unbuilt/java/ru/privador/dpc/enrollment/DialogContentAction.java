/*
 * Runs a status-screen dialog action with a captured Function1 and a captured object. Kind 0
 * treats the object as a String for callPhone, and any other kind treats it as a MutableState for
 * submitPin. The two handlers take action and argument in opposite positions.
 */
package ru.privador.dpc.enrollment;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * No-argument action of the status screen dialogs; {@code kind} selects the handler.
 */
public final class DialogContentAction implements Function0 {
    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return StatusScreenKt$HelpDialog$2.callPhone((String) argument, action);
            default:
                return StatusScreenKt$PinPromptDialog$1.submitPin(action, (MutableState) argument);
        }
    }

    public final Object argument;
    public final Function1 action;
    public final int kind;

    /**
     * The constructor takes action first and argument second. Passing the wrong object type for
     * the kind fails only when invoke casts it.
     */
    public DialogContentAction(Function1 action, Object argument, int kind) {
        this.kind = kind;
        this.action = action;
        this.argument = argument;
    }
}
