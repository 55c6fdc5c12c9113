package ru.privador.core.api

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams

/** Новый Bearer-токен из tokenProvider, если он отличается от токена в контексте. */
internal class KomendantApiClientRefreshTokens(private val api: PrivadorApi) : suspend (RefreshTokensParams) -> BearerTokens? {
    override suspend fun invoke(authContext: RefreshTokensParams): BearerTokens? =
        api.tokenProvider()?.takeIf { it != authContext.oldTokens?.accessToken }?.let(::BearerTokens)
}
