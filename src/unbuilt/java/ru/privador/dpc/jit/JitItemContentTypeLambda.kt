package ru.privador.dpc.jit
