package com.jalrelin.faction.ui.screens

/**
 * Index must be within items, or items[it] throws.
 */
class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
