/*
 * Badge record whose kind defaults to "general" when not given.
 */
package com.jalrelin.faction.data

data class IntentionBadge(
    val id: Int,
    val name: String,
    val category: String,
    val kind: String = "general",
)
