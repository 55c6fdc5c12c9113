package ru.privador.dpc.remoteassist;

import kotlin.jvm.functions.Function0;

// kind 0 requests consent, any other kind rejects it.
public final class ConsentAction implements Function0 {
    public final RemoteAssistActivity activity;

    public ConsentAction(RemoteAssistActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Only kind 0 requests consent. Every other value, negatives included, rejects it.
        switch (kind) {
            case 0: {
                return RemoteAssistActivity$onCreate$2$1.requestConsent(activity);
            }
            default: {
                return RemoteAssistActivity$onCreate$2$1.rejectConsent(activity);
            }
        }
    }

    public final int kind;
}
