/*
 * Captures the arguments of three composables, a help dialog, a PIN prompt dialog and an action
 * row, so the Compose runtime can call them again through invoke. Both constructors fill the same
 * fields. The shared iconOrCallback slot holds an ImageVector for the action row and a Function1
 * for the two dialogs, and invoke casts it back according to id.
 */
package ru.privador.dpc.enrollment;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.graphics.vector.ImageVector;

import ru.privador.dpc.policy.PolicyFailureDetailsActivityKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/* Recomposition lambdas of dialogs and rows; id selects which composable is called again. */
public final class ScreenContentLambda implements Function2 {

    public final int id;

    /**
     * Cast to Function1 for ids 0 and 1 and to ImageVector for any other id, so the constructor
     * used must match the id.
     */
    public final Object iconOrCallback;

    public final String text;

    public final Function0 action;

    public final boolean flag;

    public final int number;

    public final int flags;

    /**
     * Always sets id 2, so an object built here reaches only the default branch, which draws the
     * action row.
     */
    public ScreenContentLambda(ImageVector icon, String text, Function0 action, boolean flag, int number, int flags) {
        this.id = 2;
        this.iconOrCallback = icon;
        this.text = text;
        this.action = action;
        this.flag = flag;
        this.number = number;
        this.flags = flags;
    }

    /**
     * Stores callback in iconOrCallback. Ids 0 and 1 read it back as a Function1, while any other
     * id casts it to ImageVector and throws ClassCastException for a Function1.
     */
    public ScreenContentLambda(String text, boolean flag, int number, Function0 action, Function1 callback, int flags, int id) {
        this.id = id;
        this.text = text;
        this.flag = flag;
        this.number = number;
        this.action = action;
        this.iconOrCallback = callback;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.id) {
            case 0:
                int intValue = ((Integer) changed).intValue();
                return StatusScreenKt.invokeHelpDialog2(this.text, this.flag, this.number, this.action, (Function1) this.iconOrCallback, this.flags, (Composer) composer, intValue);
            case 1:
                int intValue2 = ((Integer) changed).intValue();
                return PolicyFailureDetailsActivityKt.renderPinPromptDialog(this.text, this.flag, this.number, this.action, (Function1) this.iconOrCallback, this.flags, (Composer) composer, intValue2);
            default:
                return StatusScreenKt.invokeActionRow((ImageVector) this.iconOrCallback, this.text, this.action, this.flag, this.number, this.flags, (Composer) composer, ((Integer) changed).intValue());
        }
    }
}
