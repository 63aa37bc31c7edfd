/*
 * Turns a per-badge content-type function into an index lookup over items, for index-based list
 * callers.
 */
package com.jalrelin.faction.ui.screens

import com.jalrelin.faction.data.IntentionBadge

internal class BadgeItemContentType(
    private val contentType: (IntentionBadge) -> Any?,
    private val items: List<IntentionBadge>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
