package ru.privador.dpc.policy

import kotlin.jvm.functions.Function1

/**
 * Тип контента по умолчанию для элементов списка — не задан.
 */
object NoFailureItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
