package ru.privador.dpc.service;

import kotlin.jvm.functions.Function0;

// Service callback; kind selects which value is read from the service.
public final class MqttCommandLambda implements Function0 {
    public final MqttCommandService service;

    public MqttCommandLambda(MqttCommandService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        // The value is read from the service on each invoke, not at construction. Kind 0 reads
        // tokenOf; any other kind reads appOf.
        switch (kind) {
            case 0: {
                return MqttCommandService.tokenOf(service);
            }
            default: {
                return MqttCommandService.appOf(service);
            }
        }
    }

    public final int kind;
}
