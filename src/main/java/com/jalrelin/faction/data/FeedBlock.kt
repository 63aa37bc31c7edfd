/*
 * Loads posts, from the following feed when following is true, and sends the result to
 * LiveFactionData on success or failure.
 */
package com.jalrelin.faction.data

import android.content.Context
import org.json.JSONArray

/**
 * If the reply has no posts array, getJSONArray throws, and runCatching turns that into a failure.
 */
suspend fun feedBlock(following: Boolean, context: Context): Result<JSONArray> = runCatching { val path = if (following) "posts&feed=following" else "posts"; FactionApi.get(context, path).getJSONArray("posts") }.onSuccess(LiveFactionData::setPosts).onFailure(LiveFactionData::failure)
