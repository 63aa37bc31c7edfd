/*
 * Compact icon button showing a search glyph that forwards each tap to onClick.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CityScreenSearchButton(onClick: () -> Unit) {
    // The button box is sized to 38dp and the icon to 18dp. The "Search" content description gives
    // screen readers a label for this icon-only control.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(38.dp),
        content = { Icon(Icons.Filled.Search, contentDescription = "Search", modifier = Modifier.size(18.dp)) }
    )
}
