package com.jalrelin.faction.data

import java.util.Locale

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
) {
    // A ledger row: the merchant (or the item when none), "PHP 1,234.56", and the item with the date.
    val title get() = merchant.ifBlank { item }
    val value get() = "$currency " + String.format(Locale.US, "%,.2f", amountMinor / 100.0)
    val detail get() = listOf(item, time.take(10)).filter(String::isNotBlank).joinToString(" · ")
}
