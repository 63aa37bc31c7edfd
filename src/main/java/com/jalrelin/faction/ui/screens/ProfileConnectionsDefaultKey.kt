package com.jalrelin.faction.ui.screens

// Default content type for the connection rows: every item maps to null.
private object ProfileConnectionsDefaultKey : (Any?) -> Any? {
    /**
     * Null for every row puts them all in one content type, so row compositions can be reused.
     */
    override fun invoke(item: Any?): Any? = null
}
