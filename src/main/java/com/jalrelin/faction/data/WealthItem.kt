/*
 * Immutable record of five string fields, with data-class equality and copy.
 */
package com.jalrelin.faction.data

data class WealthItem(
    val name: String,
    val detail: String,
    val value: String,
    val type: String,
    val confidence: String,
)
