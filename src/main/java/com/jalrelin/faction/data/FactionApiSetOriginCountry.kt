/*
 * Posts the country code to origin-country on the IO dispatcher, then returns refresh's result;
 * the post response is dropped.
 */
package com.jalrelin.faction.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun FactionApi.setOriginCountry(countryCode: String, context: Context): Result<JSONObject> =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("country_code", countryCode)
        post("origin-country", body, token(context))
        refresh(context)
    }
