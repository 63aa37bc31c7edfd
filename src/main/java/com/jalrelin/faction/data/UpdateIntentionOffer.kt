/*
 * Sends a badge id, title, field object and publish flag to the intention-offer endpoint with the
 * stored token. Returns the response object as is.
 */
package com.jalrelin.faction.data

import android.content.Context
import org.json.JSONObject

internal suspend fun updateIntentionOffer(
    badgeId: Int,
    title: String,
    fields: JSONObject,
    publish: Boolean,
    context: Context
): JSONObject = FactionApi.post(
    "intention-offer",
    JSONObject().put("badge_id", badgeId).put("title", title).put("fields", fields).put("publish", publish),
    FactionApi.token(context)
)
