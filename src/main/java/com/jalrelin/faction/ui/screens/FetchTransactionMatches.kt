/*
 * Checks for transactions matching the trimmed merchant and amount through FactionApi, and writes
 * the result or a message into state the caller owns.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jalrelin.faction.data.FactionApi
import org.json.JSONArray

internal suspend fun fetchTransactionMatches(
    context: Context,
    merchant: MutableState<String>,
    amount: MutableState<String>,
    matches: MutableState<JSONArray?>,
    matchError: MutableState<String>,
    matching: MutableState<Boolean>
) {
    runCatching {
        FactionApi.transactionMatches(context, merchant.value.trim(), amount.value.trim())
    }.onSuccess { data ->
        matches.value = data
        // An empty array is still stored in matches, and the message is added alongside it.
        if (data.length() == 0) matchError.value = "No matching transaction found."
    }.onFailure {
        matchError.value = "Could not check connected transactions."
    }
    // Runs after either branch, so matching ends false whether the lookup succeeded or failed.
    matching.value = false
}
