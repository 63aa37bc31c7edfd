/*
 * Turns a per-badge key function into an index lookup, returning the key for items[index].
 */
package com.jalrelin.faction.ui.screens

import com.jalrelin.faction.data.IntentionBadge

internal class BadgeItemKey(
    private val key: (IntentionBadge) -> Any,
    private val items: List<IntentionBadge>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
