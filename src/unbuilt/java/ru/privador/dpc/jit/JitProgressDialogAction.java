package ru.privador.dpc.jit;

import kotlin.Unit;

import o3.a_2;

/* Dismiss request handler of the JIT progress dialog. */
public final class JitProgressDialogAction implements a_2 {
    @Override
    public final Object invoke() {
        return Unit.INSTANCE;
    }
}
