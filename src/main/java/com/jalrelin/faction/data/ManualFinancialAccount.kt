/*
 * Manually entered financial account as shown in account lists.
 */
package com.jalrelin.faction.data

data class ManualFinancialAccount(
    val id: Long,
    val institution: String,
    val name: String,
    val accountType: String,
    val lastFour: String,
    val currency: String,
)
