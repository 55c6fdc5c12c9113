package ru.privador.core.api

import io.ktor.client.plugins.auth.providers.BearerTokens

/** Текущий Bearer-токен из tokenProvider, если он задан. */
internal class KomendantApiClientLoadTokens(private val api: PrivadorApi) : suspend () -> BearerTokens? {
    override suspend fun invoke(): BearerTokens? = api.tokenProvider()?.let(::BearerTokens)
}
