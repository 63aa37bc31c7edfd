package com.jalrelin.faction.ui.screens

/** Maps a lazy list index to the key of the item at that index. */
class ItemKeyLambda(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Applies key to the item at index. The index must be within items.
     * index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
