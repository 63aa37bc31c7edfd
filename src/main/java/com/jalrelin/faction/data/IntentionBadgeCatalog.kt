/*
 * Turns a JSON payload into the full badge catalog plus the ids the member picked. Catalog entries
 * that are not JSON objects are dropped, and selected ids are kept in order, duplicates included.
 */
package com.jalrelin.faction.data

import org.json.JSONArray
import org.json.JSONObject

data class IntentionBadgeCatalog(
    val catalog: List<IntentionBadge>,
    val selectedIds: List<Int>,
)

// Reads the "catalog" badges and the member's "selected_ids"; a missing array gives an empty list.
fun decodeIntentionBadges(j: JSONObject): IntentionBadgeCatalog {
    val arr = j.optJSONArray("catalog") ?: JSONArray()
    val ids = j.optJSONArray("selected_ids") ?: JSONArray()
    return IntentionBadgeCatalog(
        catalog = List(arr.length()) { i ->
            val b = arr.optJSONObject(i) ?: return@List null
            // A catalog object with no kind falls back to "general", the same as the constructor
            // default.
            IntentionBadge(id = b.optInt("id"), name = b.optString("name"), category = b.optString("category"), kind = b.optString("kind", "general"))
        }.filterNotNull(),
        selectedIds = List(ids.length()) { ids.optInt(it) },
    )
}
