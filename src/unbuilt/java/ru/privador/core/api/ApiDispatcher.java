/*
 * Lets one Function1 class stand for three Ktor client setup blocks. The kind value picks which
 * PrivadorApi configure method runs, and the argument is cast to that plugin's config type.
 */
package ru.privador.core.api;

import io.ktor.client.plugins.DefaultRequest;

import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig;

import io.ktor.client.plugins.auth.AuthConfig;

import kotlin.jvm.functions.Function1;

/** Dispatches client configuration callbacks to PrivadorApi. */
public final class ApiDispatcher implements Function1 {

    /**
     * 0 selects content negotiation, 1 selects bearer auth, and any other value selects the
     * default request. An argument of the wrong type fails with ClassCastException.
     */
    public final int kind;

    public final PrivadorApi api;

    public ApiDispatcher(PrivadorApi api, int kind) {
        this.kind = kind;
        this.api = api;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return PrivadorApi.configureContentNegotiation(this.api, (ContentNegotiationConfig) obj);
            case 1:
                return PrivadorApi.configureBearerAuth(this.api, (AuthConfig) obj);
            default:
                return PrivadorApi.configureDefaultRequest(this.api, (DefaultRequest.DefaultRequestBuilder) obj);
        }
    }
}
