package ru.privador.dpc.jit

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.JsonObject

/**
 * Подписка [JitSessionManager] на события: каждое событие обрабатывается через
 * `collectLatest`, ошибка обработки логируется, и сбор продолжается.
 */
internal class JitEventCollector(
    private val events: Flow<JsonObject>,
    private val manager: JitSessionManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        events.collectLatest { event ->
            scope.runCatching { manager.handle(event) }
                .onFailure { Log.w("JitSessionManager", "handle failed: ${it.message}", it) }
        }
    }
}
