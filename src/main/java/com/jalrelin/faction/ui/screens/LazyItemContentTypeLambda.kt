/*
 * Maps a list index to its item's content type through the given function.
 */
package com.jalrelin.faction.ui.screens

internal class LazyItemContentTypeLambda(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
