package ru.privador.dpc.kiosk

// Тип содержимого элемента сетки по умолчанию: отсутствует.
object NoGridItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
