package ru.privador.dpc.policy

import kotlin.jvm.functions.Function1

/**
 * Отображает индекс элемента в ключ этого элемента.
 */
class FailureItemKeyByIndex(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
