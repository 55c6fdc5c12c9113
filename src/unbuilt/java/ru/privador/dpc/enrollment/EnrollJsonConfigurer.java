package ru.privador.dpc.enrollment;

import kotlin.jvm.functions.Function1;

import kotlinx.serialization.json.JsonBuilder;

/** Json builder configuration for the consent store or the enrollment activity, by {@code kind}. */
public final class EnrollJsonConfigurer implements Function1 {
    @Override
    public Object invoke(Object jsonBuilder) {
        switch (kind) {
            case 0:
                return ConsentStore.configureJson((JsonBuilder) jsonBuilder);
            default:
                return EnrollmentActivity.configureJson((JsonBuilder) jsonBuilder);
        }
    }

    public final int kind;

    public EnrollJsonConfigurer(int kind) {
        this.kind = kind;
    }
}
