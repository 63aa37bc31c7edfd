/*
 * Posts one name/value preference pair to preferences on the IO dispatcher and returns the post
 * response directly, with no refresh afterwards.
 */
package com.jalrelin.faction.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun FactionApi.setting(name: String, value: String, context: Context): JSONObject =
    withContext(Dispatchers.IO) {
        post(
            "preferences",
            JSONObject().put("name", name).put("value", value),
            token = token(context)
        )
    }
