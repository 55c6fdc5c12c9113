/*
 * Draws the filled refresh icon from the default Material icon set inside a composition, with a
 * null content description. The untyped invoke unboxes the changed mask and delegates to the typed
 * invoke, which skips the group or draws the icon between optional trace markers.
 */
package ru.privador.dpc.browser;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.RefreshKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

/**
 * Refresh icon, without a content description.
 */
final class ComposableSingletons$ManagedBrowserActivityKt$3 implements Function2 {
    /**
     * This single shared instance is wrapped once in a composable lambda by
     * ComposableSingletons$ManagedBrowserActivityKt.
     */
    public static final ComposableSingletons$ManagedBrowserActivityKt$3 INSTANCE =
            new ComposableSingletons$ManagedBrowserActivityKt$3();

    @Override
    public Object invoke(Object p1, Object p2) {
        // Unboxing goes through Number, so a null second argument throws NullPointerException.
        invoke((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void invoke(Composer composer, int changed) {
        // The group is skipped only when the low two bits of changed equal 2 and the composer
        // allows skipping. For example, changed 2 can skip, while 0 or 3 draws.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                // The trace key is the same integer passed for this body to
                // composableLambdaInstance.
                ComposerKt.traceEventStart(
                        1730987494, changed, -1,
                        "ru.privador.dpc.browser.ComposableSingletons$ManagedBrowserActivityKt.lambda-3.<anonymous> (ManagedBrowserActivity.kt:90)"
                );
            }
            // With a null content description, accessibility services get no label for this icon.
            // The modifier is null and the tint is passed as 0L.
            IconKt.Icon_ww6aTOc(
                    RefreshKt.getRefresh(Icons.INSTANCE.getDefault()),
                    null,
                    null,
                    0L,
                    composer,
                    48,
                    12
            );
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    public ComposableSingletons$ManagedBrowserActivityKt$3() {}
}
