/*
 * Maps a list index to the item key that key derives from the member there.
 */
package com.jalrelin.faction.ui.screens

import com.jalrelin.faction.data.CityMember

class CityScreenItemKeyLambda(private val key: (CityMember) -> Any?, private val items: List<CityMember>) :
    (Int) -> Any? { override fun invoke(index: Int) = key(items[index]) }
