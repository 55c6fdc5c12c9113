/*
 * Draws the browser's fixed title string as a bold 16sp Text inside a composition. The untyped
 * invoke unboxes the changed mask and delegates to the typed invoke. The typed invoke either skips
 * the group or emits the Text between optional trace markers.
 */
package ru.privador.dpc.browser;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

/**
 * Browser title text, bold at 16sp.
 */
final class ComposableSingletons$ManagedBrowserActivityKt$1 implements Function2 {
    /**
     * This single shared instance is wrapped once in a composable lambda by the static initializer
     * of ComposableSingletons$ManagedBrowserActivityKt.
     */
    public static final ComposableSingletons$ManagedBrowserActivityKt$1 INSTANCE =
            new ComposableSingletons$ManagedBrowserActivityKt$1();

    @Override
    public Object invoke(Object p1, Object p2) {
        // The second argument is unboxed through Number, so any boxed numeric type is accepted. A
        // null argument throws NullPointerException.
        invoke((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void invoke(Composer composer, int changed) {
        // The group is skipped only when the low two bits of changed equal 2 and the composer
        // allows skipping. For example, changed 2 can skip, while changed 0 or 3 always draws.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Trace start and trace end are guarded by the same check, so they stay paired
            // whenever tracing is on. The integer key matches the one used for this body in
            // composableLambdaInstance.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                        -354117704, changed, -1,
                        "ru.privador.dpc.browser.ComposableSingletons$ManagedBrowserActivityKt.lambda-1.<anonymous> (ManagedBrowserActivity.kt:82)"
                );
            }
            // Only the text, the font size and the weight are supplied. Every other parameter is
            // passed as null, zero or false, and the trailing integer masks go with them.
            TextKt.Text__4IGK_g(
                    "Вектор Веб",
                    null,
                    0L,
                    TextUnitKt.getSp(16),
                    null,
                    FontWeight.Companion.getBold(),
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    199686,
                    0,
                    131030
            );
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    public ComposableSingletons$ManagedBrowserActivityKt$1() {}
}
