/*
 * Immutable origin entry: a code plus a display name and flag text.
 */
package com.jalrelin.faction.ui.screens

data class OriginOption(
    val code: String,
    val name: String,
    val flag: String
)
