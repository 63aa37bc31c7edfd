/*
 * Badge function that returns null for every badge it is given.
 */
package com.jalrelin.faction.ui.screens

import com.jalrelin.faction.data.IntentionBadge

internal object BadgeItemNullKey : (IntentionBadge) -> Any? {
    override fun invoke(item: IntentionBadge): Any? = null
}
