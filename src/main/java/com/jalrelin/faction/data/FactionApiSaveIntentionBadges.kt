/*
 * Sends the chosen badge ids to the intention-badges endpoint on the IO dispatcher, then returns
 * refresh's result; the post response itself is discarded.
 */
package com.jalrelin.faction.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun FactionApi.saveIntentionBadges(badgeIds: List<Int>, context: Context): Result<JSONObject> =
    withContext(Dispatchers.IO) {
        // The check runs before anything is posted, so [5, 5] fails because distinct() leaves only
        // one id.
        require(
            badgeIds.size <= 3 && badgeIds.distinct().size == badgeIds.size
        ) { "Choose up to three different badges" }
        val body = JSONObject().put("badge_ids", JSONArray(badgeIds))
        post(
            "intention-badges",
            body,
            token = token(context)
        )
        refresh(context)
    }
