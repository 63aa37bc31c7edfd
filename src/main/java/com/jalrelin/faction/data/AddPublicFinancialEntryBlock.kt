/*
 * Records a public financial entry for a member with its side, category, name, amount, currency,
 * source link and note, and returns the server's JSON reply.
 */
package com.jalrelin.faction.data

import android.content.Context
import org.json.JSONObject

/**
 * The amount goes out as amount_minor, in minor units: 1250 stands for 12.50 in a two-decimal
 * currency.
 */
suspend fun addPublicFinancialEntryBlock(memberId: Long, side: String, category: String, name: String, minor: Long, currency: String, sourceUrl: String, note: String, context: Context): JSONObject = FactionApi.post("public-financial-entries", JSONObject().put("member_id", memberId).put("side", side).put("category", category).put("name", name).put("amount_minor", minor).put("currency", currency).put("source_url", sourceUrl).put("note", note), FactionApi.token(context))
