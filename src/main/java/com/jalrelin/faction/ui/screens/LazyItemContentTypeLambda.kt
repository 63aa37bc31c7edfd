package com.jalrelin.faction.ui.screens

import kotlin.jvm.internal.Lambda

internal class LazyItemContentTypeLambda(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * Maps a list position to the caller's content type; index must be valid.
     */
    override fun invoke(index: Int): Any {
        return this.contentType(this.items[index])
    }
}
