/*
 * Adapts an item-based span function to the index-based form a lazy grid expects, looking each
 * item up in the captured list.
 */
package ru.privador.dpc.kiosk

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Ширина элемента сетки по его индексу.
class GridItemSpanByIndex(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<*>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside the list throws from the lookup instead of yielding a span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
