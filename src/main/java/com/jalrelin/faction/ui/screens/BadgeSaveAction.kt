/*
 * Sends the chosen badge ids through FactionApi. On success it sets saved, and on failure it puts
 * the exception's message, or a fixed text when there is none, in error. saving is cleared after
 * either outcome.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.saveIntentionBadges

internal class BadgeSaveAction(
    private val context: Context,
    private val chosen: SnapshotStateList<Int>,
    private val saved: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>,
) {
    suspend fun save() {
        runCatching {
            // toList copies the ids at call time, so edits to chosen while the request is
            // suspended do not change what is sent.
            FactionApi.saveIntentionBadges(chosen.toList(), context)
        }.onSuccess {
            saved.value = true
        }.onFailure { error.value = it.message ?: "Unable to save badges" }
        saving.value = false
    }
}
