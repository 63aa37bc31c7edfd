package com.jalrelin.faction.data

/**
 * The amount is a whole Long, so totals avoid floating-point rounding.
 */
data class LedgerEntry(
    val id: Long,
    val merchant: String,
    val item: String,
    val category: String,
    val currency: String,
    val amountMinor: Long,
    val direction: String,
    val status: String,
    val verified: Boolean,
    val source: String,
    val time: String,
)
