package ru.privador.dpc.kiosk

// Ключ элемента сетки по умолчанию: отсутствует.
object KioskLauncherActivityKioskGridInvokeLambdaLambdaInlinedItemsDefaultClosure1x3x2x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
