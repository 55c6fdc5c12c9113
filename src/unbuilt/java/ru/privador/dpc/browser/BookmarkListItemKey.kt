package ru.privador.dpc.browser

class BookmarkListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    // Maps a list index to the key of the item at that index
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
