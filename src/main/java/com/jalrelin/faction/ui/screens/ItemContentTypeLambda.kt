package com.jalrelin.faction.ui.screens

/** Maps a lazy list index to the content type of the item at that index. */
class ItemContentTypeLambda(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Applies contentType to the item at index. The index must be within items.
     * index must be a valid position in items, or the lookup throws.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
