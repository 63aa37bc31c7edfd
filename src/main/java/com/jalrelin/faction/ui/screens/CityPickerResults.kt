package com.jalrelin.faction.ui.screens

import android.content.Context
import com.jalrelin.faction.data.FactionApi
import java.net.URLEncoder
import org.json.JSONArray

/**
 * Cities matching term beyond the loaded ones, from the server's "cities" search. It blocks, so the
 * picker runs it on the IO dispatcher; a failed lookup adds no cities and the loaded matches stay.
 */
internal fun cityPickerResults(context: Context, term: String): List<String> = runCatching {
    val found = FactionApi.get(context, "cities&q=${URLEncoder.encode(term, "UTF-8")}").optJSONArray("cities") ?: JSONArray()
    List(found.length()) { found.optString(it) }.filter { it.isNotBlank() }
}.getOrDefault(emptyList())
