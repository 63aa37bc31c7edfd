/*
 * Loads one page of the people directory into the shared LiveFactionData state. An offset of 0
 * starts a new query: the stored query, the more-results flag and the people list are reset, and
 * setDirectory is told this is the first page. Results, failures and the loading flag are applied
 * only while the stored query still equals this request's search, so responses for a superseded
 * query are dropped.
 */
package com.jalrelin.faction.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder

internal suspend fun FactionApi.searchPeople(offset: Int, search: String, context: Context) {
    withContext(Dispatchers.IO) {
        if (offset == 0) {
            LiveFactionData.directoryQuery = search
            LiveFactionData.directoryHasMore = false
            LiveFactionData.directoryPeople.clear()
        }
        LiveFactionData.directoryLoading = true
        // URL-encoding turns "a&b" into "a%26b", so the search text cannot add extra parameters.
        val query = URLEncoder.encode(search, "UTF-8")
        val loaded = runCatching {
            get(
                context,
                "people&q=$query&offset=$offset&limit=60"
            )
        }
        // Results are only applied while the query is still the current one
        loaded.onSuccess { page ->
            if (LiveFactionData.directoryQuery == search) {
                LiveFactionData.setDirectory(
                    page,
                    offset == 0
                )
            }
        }
        loaded.onFailure { throwable ->
            if (LiveFactionData.directoryQuery == search) {
                LiveFactionData.failure(throwable)
            }
        }
        // Cleared after both success and failure, by the current query's request only.
        if (LiveFactionData.directoryQuery == search) LiveFactionData.directoryLoading = false
    }
}
