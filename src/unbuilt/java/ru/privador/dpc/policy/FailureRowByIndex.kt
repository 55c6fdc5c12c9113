/*
 * Draws the lazy-list row at an index by passing that item to FailureRow.
 */
package ru.privador.dpc.policy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Строка списка сбоев для элемента с заданным индексом.
 */
class FailureRowByIndex(
    private val items: List<Any>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        it: LazyItemScope,
        index: Int,
    ) {
        // Items must be Strings; any other type fails the cast.
        FailureRow(items[index] as String)
    }
}
