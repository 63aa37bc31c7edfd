package com.jalrelin.faction.data

/**
 * selectedIds holds badge ids; nothing here checks they appear in catalog.
 */
data class IntentionBadgeCatalog(
    val catalog: List<IntentionBadge>,
    val selectedIds: List<Int>,
)
