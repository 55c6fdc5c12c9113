/*
 * Configures a kotlinx.serialization Json builder so decoding skips JSON keys that have no
 * matching property instead of throwing. Both kind branches set the same option, so kind does not
 * change the result. Each branch returns Unit.INSTANCE, the value Kotlin expects from a lambda
 * with a Unit result.
 */
package ru.privador.dpc.browser;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.serialization.json.JsonBuilder;

/** Json builder configuration used by the browser's parsers; {@code kind} selects which one. */
public final class BrowserJsonConfigurer implements Function1 {
    @Override
    public Object invoke(Object jsonBuilder) {
        switch (kind) {
            case 0:
                ((JsonBuilder) jsonBuilder).setIgnoreUnknownKeys(true);
                return Unit.INSTANCE;
            default:
                ((JsonBuilder) jsonBuilder).setIgnoreUnknownKeys(true);
                return Unit.INSTANCE;
        }
    }

    public final int kind;

    public BrowserJsonConfigurer(int kind) {
        this.kind = kind;
    }
}
