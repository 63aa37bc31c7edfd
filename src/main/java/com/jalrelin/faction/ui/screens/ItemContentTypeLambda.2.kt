package com.jalrelin.faction.ui.screens

import org.json.JSONObject

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    /**
     * Applies contentType to the item at index. The index must be within items.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
