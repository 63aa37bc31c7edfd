/*
 * Adapts a per-profile key function to an index, returning key(items[index]) for each requested
 * position.
 */
package com.jalrelin.faction.ui.screens

import com.jalrelin.faction.data.FollowedProfile

private class ProfileConnectionsKeyLookup(
    private val key: (FollowedProfile) -> Any,
    private val items: List<FollowedProfile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
