/*
 * Creates a manual financial account from the given fields, then refetches the manual account list
 * so it includes the new account.
 */
package com.jalrelin.faction.data

import android.content.Context
import org.json.JSONObject

/**
 * The institution is sent under the key provider; a null lastFour drops the last_four key, because
 * JSONObject.put removes a key for null.
 */
suspend fun addManualFinancialAccountBlock(institution: String, name: String, accountType: String, lastFour: String?, currency: String, context: Context) { FactionApi.post("manual-accounts", JSONObject().put("provider", institution).put("account_name", name).put("account_type", accountType).put("last_four", lastFour).put("currency", currency), FactionApi.token(context)); FactionApi.fetchManualFinancialAccounts(context) }
