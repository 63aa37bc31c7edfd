/*
 * Holds a merchant, an item, a date, an amount and an image link, all as plain strings.
 */
package com.jalrelin.faction.data

data class Transaction(
    val merchant: String,
    val item: String,
    val date: String,
    val amount: String,
    val imageUrl: String,
)
