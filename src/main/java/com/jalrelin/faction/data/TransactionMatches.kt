/*
 * Asks the transaction-matches endpoint about a merchant and amount. Returns the response's
 * matches array, or an empty array when there is none.
 */
package com.jalrelin.faction.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun transactionMatches(merchant: String, amount: String, context: Context): JSONArray =
    FactionApi.post(
        "transaction-matches",
        JSONObject().put("merchant", merchant).put("amount", amount),
        FactionApi.token(context)
    ).optJSONArray("matches") ?: JSONArray()
