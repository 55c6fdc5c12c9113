package ru.privador.dpc.remoteassist;

import kotlin.jvm.functions.Function0;

// Service callback; kind selects which service action runs.
public final class RemoteAssistServiceLambda implements Function0 {
    public final RemoteAssistService service;

    public RemoteAssistServiceLambda(RemoteAssistService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        // Only kind 0 stops the session. Any other value, even an unexpected one, starts it.
        switch (kind) {
            case 0: {
                return RemoteAssistService.stopSession(service);
            }
            default: {
                return RemoteAssistService.startSession(service);
            }
        }
    }

    public final int kind;
}
