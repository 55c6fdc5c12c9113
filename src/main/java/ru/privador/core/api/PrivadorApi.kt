package ru.privador.core.api

import g2.b_2
import g2.e_2
import kotlinx.serialization.json.Json
import w3.a_2

private suspend inline fun <reified T> b_2.body(): T {
    val text = e_2.a(this, a_2.a)
    return Json { ignoreUnknownKeys = true }.decodeFromString(text)
}
