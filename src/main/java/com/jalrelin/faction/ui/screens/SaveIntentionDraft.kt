/*
 * Saves the intention offer as a disabled draft by sending every field to the API, then reports
 * the outcome through the shared states.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.jalrelin.faction.data.FactionApi
import org.json.JSONObject

internal suspend fun saveIntentionDraft(
  fields: SnapshotStateMap<String, String>,
  context: Context,
  badgeId: Int,
  title: MutableState<String>,
  success: MutableState<String>,
  refresh: MutableIntState,
  error: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  // Each map entry becomes a string property of the payload.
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
      enabled = false,
    )
  }.onSuccess {
    success.value = "Draft saved"
    refresh.intValue = refresh.intValue + 1
  }.onFailure {
    // A failure without a message falls back to the fixed text. Success and refresh stay
    // untouched.
    error.value = it.message ?: "Unable to save draft"
  }
  busy.value = false
}
