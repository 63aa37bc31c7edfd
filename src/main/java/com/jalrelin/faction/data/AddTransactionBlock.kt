/*
 * Posts a transaction with its merchant, item, amount in minor units, currency, source type,
 * external key and provider, and returns the server's JSON reply.
 */
package com.jalrelin.faction.data

import android.content.Context
import org.json.JSONObject

/**
 * The parameter source is sent as source_type and key as external_key.
 */
suspend fun addTransactionBlock(merchant: String, item: String, minor: Long, currency: String, source: String, key: String, provider: String, context: Context): JSONObject = FactionApi.post("transactions", JSONObject().put("merchant", merchant).put("item", item).put("amount_minor", minor).put("currency", currency).put("source_type", source).put("external_key", key).put("provider", provider), FactionApi.token(context))
