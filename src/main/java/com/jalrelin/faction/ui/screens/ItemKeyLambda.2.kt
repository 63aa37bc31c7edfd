package com.jalrelin.faction.ui.screens

import org.json.JSONObject

private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    /**
     * Applies key to the item at index. The index must be within items.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
