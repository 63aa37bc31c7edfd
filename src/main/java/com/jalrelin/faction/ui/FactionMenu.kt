package com.jalrelin.faction.ui

/** Available top-level app menus. */
enum class FactionMenu(val label: String) {
    /**
     * Entries are listed in ordinal order, and the label is the display text.
     */
    HOME("Home"),
    CITY("City"),
    POST("Post"),
    ASSETS("Assets"),
    SETTINGS("Settings"),
}
