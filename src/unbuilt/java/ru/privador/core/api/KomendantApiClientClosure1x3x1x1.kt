package ru.privador.core.api

import Y1.k_2

/** Текущий Bearer-токен из tokenProvider, если он задан. */
internal class KomendantApiClientClosure1x3x1x1(private val api: PrivadorApi) : suspend () -> k_2? {
    override suspend fun invoke(): k_2? = api.tokenProvider()?.let(::k_2)
}
