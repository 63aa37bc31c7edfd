/*
 * Maps a list index to a content type by passing the member at that index to contentType.
 */
package com.jalrelin.faction.ui.screens

import com.jalrelin.faction.data.CityMember

class CityScreenItemContentTypeLambda(private val contentType: (Any?) -> Nothing?, private val items: List<CityMember>) :
    (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
