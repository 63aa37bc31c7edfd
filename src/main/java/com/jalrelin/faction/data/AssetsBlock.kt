/*
 * Fetches assets, wrapping any thrown error in a Result; success goes to LiveFactionData.setAssets
 * and failure to LiveFactionData.failure.
 */
package com.jalrelin.faction.data

import android.content.Context
import org.json.JSONObject

suspend fun assetsBlock(context: Context): Result<JSONObject> = runCatching { FactionApi.get(context, "assets") }.onSuccess(LiveFactionData::setAssets).onFailure(LiveFactionData::failure)
