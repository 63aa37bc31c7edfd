package com.jalrelin.faction.ui.screens

/**
 * Index must be within items, or items[it] throws.
 */
class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(it: Int): Any {
        return key(items[it])
    }
}
