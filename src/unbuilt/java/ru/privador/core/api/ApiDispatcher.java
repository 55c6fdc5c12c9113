package ru.privador.core.api;

import request.RequestDefaults;

import negotiation.NegotiationConfig;

import io.ktor.client.plugins.auth.b_2;

import functions.Function1;

/** Dispatches client configuration callbacks to PrivadorApi. */
public final class ApiDispatcher implements Function1 {

    public final int kind;

    public final PrivadorApi api;

    public ApiDispatcher(PrivadorApi api, int i) {
        this.kind = i;
        this.api = api;
    }

    @Override // functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return PrivadorApi.configureContentNegotiation(this.api, (NegotiationConfig) obj);
            case 1:
                return PrivadorApi.configureBearerAuth(this.api, (b_2) obj);
            default:
                return PrivadorApi.configureDefaultRequest(this.api, (RequestDefaults) obj);
        }
    }
}
