package com.jalrelin.faction.ui.screens

import kotlin.jvm.internal.Lambda

internal class LazyItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Maps a list position to the caller's key for that item; index must be valid.
     */
    override fun invoke(index: Int): Any {
        return this.key(this.items[index])
    }
}
