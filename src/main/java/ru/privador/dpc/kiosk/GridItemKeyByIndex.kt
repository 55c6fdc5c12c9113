package ru.privador.dpc.kiosk

// Ключ элемента сетки по его индексу.
class GridItemKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
