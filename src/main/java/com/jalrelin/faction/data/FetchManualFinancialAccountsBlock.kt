/*
 * Fetches manual accounts and stores the reply in LiveFactionData; any error goes up to the
 * caller.
 */
package com.jalrelin.faction.data

import android.content.Context

suspend fun fetchManualFinancialAccountsBlock(context: Context) { LiveFactionData.setManualAccounts(FactionApi.get(context, "manual-accounts")) }
