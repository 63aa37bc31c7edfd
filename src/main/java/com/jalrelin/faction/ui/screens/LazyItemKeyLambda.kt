/*
 * Maps a list index to its item's key through the given key function.
 */
package com.jalrelin.faction.ui.screens

internal class LazyItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
