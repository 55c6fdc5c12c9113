package ru.privador.dpc.jit;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

/* Dismiss request handler of the JIT progress dialog. */
public final class JitProgressDialogAction implements Function0 {
    @Override
    public final Object invoke() {
        return Unit.INSTANCE;
    }
}
