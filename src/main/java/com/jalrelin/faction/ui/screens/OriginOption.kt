package com.jalrelin.faction.ui.screens

/**
 * Plain value holder; equality and hashing cover code, name and flag.
 */
private data class OriginOption(
    val code: String,
    val name: String,
    val flag: String
)
