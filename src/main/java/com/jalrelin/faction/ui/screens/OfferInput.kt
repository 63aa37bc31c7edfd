/*
 * Immutable description of one labelled input field; equality compares all five properties.
 */
package com.jalrelin.faction.ui.screens

data class OfferInput(
    val key: String,
    val label: String,
    val required: Boolean,
    val placeholder: String,
    val multiline: Boolean
)
