/*
 * Configures a kotlinx.serialization Json builder. Both kinds ignore unknown keys when decoding.
 * Kind 0 also enables encodeDefaults, so properties still holding their default values are written
 * when encoding instead of being left out. Each branch returns Unit.INSTANCE.
 */
package ru.privador.dpc.enrollment;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.serialization.json.JsonBuilder;

/** Json builder configuration for the consent store or the enrollment activity, by {@code kind}. */
public final class EnrollJsonConfigurer implements Function1 {
    @Override
    public Object invoke(Object jsonBuilder) {
        switch (kind) {
            case 0:
                ((JsonBuilder) jsonBuilder).setIgnoreUnknownKeys(true);
                ((JsonBuilder) jsonBuilder).setEncodeDefaults(true);
                return Unit.INSTANCE;
            default:
                ((JsonBuilder) jsonBuilder).setIgnoreUnknownKeys(true);
                return Unit.INSTANCE;
        }
    }

    public final int kind;

    public EnrollJsonConfigurer(int kind) {
        this.kind = kind;
    }
}
