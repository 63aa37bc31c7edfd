/*
 * Posts the label list as a JSON array to profile-labels on the IO dispatcher, then returns
 * refresh's result and ignores the post response.
 */
package com.jalrelin.faction.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun FactionApi.saveProfileLabels(labels: List<String>, context: Context): Result<JSONObject> =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("labels", JSONArray(labels))
        post("profile-labels", body, token(context))
        refresh(context)
    }
