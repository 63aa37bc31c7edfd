/*
 * Posts a member id with a following flag to follow or unfollow that member, and returns the
 * server's JSON reply.
 */
package com.jalrelin.faction.data

import android.content.Context
import org.json.JSONObject

suspend fun followBlock(id: Long, following: Boolean, context: Context): JSONObject = FactionApi.post("follow", JSONObject().put("member_id", id).put("following", following), FactionApi.token(context))
