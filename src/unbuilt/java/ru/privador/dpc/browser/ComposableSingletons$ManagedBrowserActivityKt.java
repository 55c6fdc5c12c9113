/*
 * Creates three composable lambdas once, during class initialization, and returns them through
 * getters so every caller reuses the same objects. Each lambda wraps the INSTANCE of one body
 * class under an integer key. That key is the same one the body reports to its own trace event.
 */
package ru.privador.dpc.browser;

import kotlin.jvm.functions.Function2;

import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Static composable lambdas of ManagedBrowserActivity: the title text (lambda-1),
 * the back arrow icon (lambda-2) and the refresh icon (lambda-3).
 */
public final class ComposableSingletons$ManagedBrowserActivityKt {
    public static final ComposableSingletons$ManagedBrowserActivityKt INSTANCE =
            new ComposableSingletons$ManagedBrowserActivityKt();

    /**
     * These fields are assigned only in the static initializer. Java runs that initializer before
     * any getter can execute, so the getters never return null.
     */
    private static Function2 lambda_1;
    private static Function2 lambda_2;
    private static Function2 lambda_3;

    public final Function2 getLambda_1$dpc_app_release() {
        return lambda_1;
    }

    public final Function2 getLambda_2$dpc_app_release() {
        return lambda_2;
    }

    public final Function2 getLambda_3$dpc_app_release() {
        return lambda_3;
    }

    static {
        // The false argument is the tracked flag of composableLambdaInstance. Each key is copied
        // from the matching body's traceEventStart call.
        lambda_1 = ComposableLambdaKt.composableLambdaInstance(-354117704, false, ComposableSingletons$ManagedBrowserActivityKt$1.INSTANCE);
        lambda_2 = ComposableLambdaKt.composableLambdaInstance(-588546601, false, ComposableSingletons$ManagedBrowserActivityKt$2.INSTANCE);
        lambda_3 = ComposableLambdaKt.composableLambdaInstance(1730987494, false, ComposableSingletons$ManagedBrowserActivityKt$3.INSTANCE);
    }
}
