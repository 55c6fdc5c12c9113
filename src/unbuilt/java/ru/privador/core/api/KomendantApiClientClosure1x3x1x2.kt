package ru.privador.core.api

import Y1.k_2
import Y1.l_2

/** Новый Bearer-токен из tokenProvider, если он отличается от токена в контексте. */
internal class KomendantApiClientClosure1x3x1x2(private val api: PrivadorApi) : suspend (l_2) -> k_2? {
    override suspend fun invoke(authContext: l_2): k_2? =
        api.tokenProvider()?.takeIf { it != authContext.a?.a }?.let(::k_2)
}
