/*
 * Adapts a per-pair key function to an index: invoke returns key(items[index]).
 */
package com.jalrelin.faction.ui.screens

private class ProfileAboutKeyLookup(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
