package ru.privador.dpc.kiosk

// Тип содержимого элемента сетки по его индексу.
class GridItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
