package ru.privador.dpc.browser;

import kotlin.jvm.functions.Function1;

import kotlinx.serialization.json.JsonBuilder;

/** Json builder configuration used by the browser's parsers; {@code kind} selects which one. */
public final class BrowserJsonConfigurer implements Function1 {
    @Override
    public Object invoke(Object jsonBuilder) {
        switch (kind) {
            case 0:
                return ManagedBrowserActivity.configureJson((JsonBuilder) jsonBuilder);
            default:
                return ((ManagedBrowserActivity.Companion) null).configureCacheJson((JsonBuilder) jsonBuilder);
        }
    }

    public final int kind;

    public BrowserJsonConfigurer(int kind) {
        this.kind = kind;
    }
}
