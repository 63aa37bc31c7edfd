/*
 * Holds one financial entry: its side, category, currency, a Long amount, and the source link and
 * note behind it.
 */
package com.jalrelin.faction.data

data class PublicFinancialEntry(
    val id: Long,
    val side: String,
    val category: String,
    val name: String,
    val currency: String,
    val amountMinor: Long,
    val sourceUrl: String,
    val note: String,
)
