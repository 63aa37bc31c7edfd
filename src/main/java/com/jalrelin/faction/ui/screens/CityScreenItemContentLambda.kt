/*
 * Draws one member row for a lazy list: the index picks a member from items, and tapping the
 * RankRow passes that member to onOpenProfile.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.jalrelin.faction.data.CityMember

class CityScreenItemContentLambda(private val items: List<CityMember>, private val onOpenProfile: (CityMember) -> Unit) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val member = items[index]
        RankRow(member) { onOpenProfile(member) }
    }
}
