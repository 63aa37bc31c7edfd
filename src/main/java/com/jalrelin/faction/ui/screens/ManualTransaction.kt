/*
 * Sends a manually entered transaction through FactionApi, refreshes, then resets the caller's
 * form state.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.LiveFactionData
import java.util.UUID

suspend fun addManualTransaction(
    context: Context,
    minor: Long,
    merchant: MutableState<String>,
    item: MutableState<String>,
    currency: MutableState<String>,
    creating: MutableState<Boolean>,
    amount: MutableState<String>
) {
    // Each call makes its own random key.
    val idempotencyKey = UUID.randomUUID().toString()
    FactionApi.addTransaction(
        context = context,
        merchant = merchant.value,
        item = item.value,
        minor = minor,
        currency = currency.value,
        source = "manual",
        key = idempotencyKey
    )
    FactionApi.refresh(context)
    // Reached only if both calls return; if either throws, the fields and shared text stay as they
    // were.
    creating.value = false
    merchant.value = ""
    item.value = ""
    amount.value = ""
    LiveFactionData.sharedText = null
}
