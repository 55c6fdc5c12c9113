package ru.privador.dpc.policy

import kotlin.jvm.functions.Function1

/**
 * Отображает индекс элемента в тип контента этого элемента.
 */
class FailureItemContentTypeByIndex(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
