/*
 * Immutable data for one settings entry: a name, a subtitle and a vector icon.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class SettingAction(
    val name: String,
    val subtitle: String,
    val icon: ImageVector
)
