package com.jalrelin.faction.ui.screens

/**
 * Turns a lazy-list index into the caller's content type; an index outside items throws.
 */
private class ProfileConnectionsContentTypeLookup(
    private val contentType: (Connection) -> Any?,
    private val items: List<Connection>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
