/*
 * Posts the offer id and the caller's details object to accept an intention offer, and returns the
 * server's JSON reply.
 */
package com.jalrelin.faction.data

import android.content.Context
import org.json.JSONObject

suspend fun acceptIntentionOfferBlock(offerId: Long, details: JSONObject, context: Context): JSONObject = FactionApi.post("intention-accept", JSONObject().put("offer_id", offerId).put("details", details), FactionApi.token(context))
