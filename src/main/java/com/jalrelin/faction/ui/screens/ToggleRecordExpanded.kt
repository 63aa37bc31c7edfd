/*
 * Toggles a record id in the shared expanded set.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleRecordExpanded(private val recordId: Long, private val expanded: MutableState<Set<Long>>) :
    () -> Unit {
    override fun invoke() {
        val current = expanded.value
        // Assigns a new set, so the state registers the change.
        expanded.value = if (current.contains(recordId)) current - recordId else current + recordId
    }
}
