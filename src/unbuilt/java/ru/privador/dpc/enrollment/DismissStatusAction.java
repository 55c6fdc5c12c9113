package ru.privador.dpc.enrollment;

import kotlin.jvm.functions.Function0;

/** No-argument action of the status screen that takes no captured state. */
public final class DismissStatusAction implements Function0 {
    @Override
    public Object invoke() {
        return StatusScreenKt$StatusScreenHost$1$1$1$5$1.noOp();
    }
}
