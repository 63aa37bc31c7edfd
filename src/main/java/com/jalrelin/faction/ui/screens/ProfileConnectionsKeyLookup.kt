package com.jalrelin.faction.ui.screens

/**
 * Turns a lazy-list index into the caller's key; an index outside items throws.
 */
private class ProfileConnectionsKeyLookup(
    private val key: (Connection) -> Any,
    private val items: List<Connection>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
