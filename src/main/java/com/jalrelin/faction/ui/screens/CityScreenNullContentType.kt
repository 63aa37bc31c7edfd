/*
 * Content-type function that returns null for every item, whatever is passed in.
 */
package com.jalrelin.faction.ui.screens

object CityScreenNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
