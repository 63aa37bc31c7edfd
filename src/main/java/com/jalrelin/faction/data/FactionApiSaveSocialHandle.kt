/*
 * Posts a platform and handle to social-handles, then returns refresh's result instead of the post
 * response.
 */
package com.jalrelin.faction.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun FactionApi.saveSocialHandle(platform: String, handle: String, context: Context): Result<JSONObject> =
    withContext(Dispatchers.IO) {
        // Whitespace is trimmed before @ signs are stripped, so " @@name " is sent as "name".
        val body = JSONObject()
            .put("platform", platform)
            .put("handle", handle.trim().trimStart('@'))
        post("social-handles", body, token(context))
        refresh(context)
    }
