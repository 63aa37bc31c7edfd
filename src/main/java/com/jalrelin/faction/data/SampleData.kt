package com.jalrelin.faction.data

/**
 * The wealth list is empty, so its readers must handle no items.
 */
object SampleData {
    // No built-in sample wealth items.
    val wealth = listOf<WealthItem>()
}
