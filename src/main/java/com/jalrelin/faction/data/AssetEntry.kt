/*
 * Immutable asset record compared by value; amountMinor is a whole Long, not fractional.
 */
package com.jalrelin.faction.data

data class AssetEntry(
    val id: Long,
    val side: String,
    val category: String,
    val name: String,
    val notes: String,
    val currency: String,
    val amountMinor: Long,
    val evidenceStatus: String
)
