/*
 * Adapts a per-profile content-type function to an index by applying it to items[index]; an
 * out-of-range index throws.
 */
package com.jalrelin.faction.ui.screens

import com.jalrelin.faction.data.FollowedProfile

private class ProfileConnectionsContentTypeLookup(
    private val contentType: (FollowedProfile) -> Any?,
    private val items: List<FollowedProfile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
