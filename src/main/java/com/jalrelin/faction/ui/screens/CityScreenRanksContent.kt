/*
 * Shows the city rankings as a fixed header, a light grey divider and a lazily composed list with
 * one row per member. Taps on a row are passed to the given profile callback. Because ranks is a
 * SnapshotStateList, adding, removing or replacing members recomposes the list.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import com.jalrelin.faction.data.CityMember

@Composable
internal fun CityScreenRanksContent(
    ranks: SnapshotStateList<CityMember>,
    onOpenProfile: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        RankHeader()
        Divider(
            color = Color(0xFFEEF0F4),
        )
        LazyColumn {
            // Rows are keyed by rank, so ranks must be unique within the list, because LazyColumn
            // throws on duplicate keys.
            items(
                items = ranks,
                key = { it.rank },
            ) { member ->
                RankRow(
                    member = member,
                    onOpen = onOpenProfile
                )
            }
        }
    }
}
