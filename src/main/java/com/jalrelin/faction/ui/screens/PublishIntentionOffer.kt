/*
 * Publishes the intention offer by sending every current field to the API, then reports the result
 * through the shared states.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.jalrelin.faction.data.FactionApi
import org.json.JSONObject

/**
 * Same request as the draft save, except enabled is true. Busy is cleared after either outcome.
 */
internal suspend fun publishIntentionOffer(
  fields: SnapshotStateMap<String, String>,
  context: Context,
  badgeId: Int,
  title: MutableState<String>,
  success: MutableState<String>,
  refresh: MutableIntState,
  error: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  // Copies the map into a JSON object, so keys and values stay strings.
  val payload = JSONObject()
  for ((k, v) in fields) {
    payload.put(k, v)
  }
  runCatching {
    FactionApi.updateIntentionOffer(
      context = context,
      badgeId = badgeId,
      title = title.value,
      fields = payload,
      enabled = true,
    )
  }.onSuccess {
    success.value = "Offer published"
    // On success the refresh counter goes up by one. On failure it stays unchanged.
    refresh.intValue = refresh.intValue + 1
  }.onFailure {
    error.value = it.message ?: "Unable to publish"
  }
  // Runs after both branches, because runCatching turns any thrown error into the failure branch.
  busy.value = false
}
