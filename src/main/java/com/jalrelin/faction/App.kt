package com.jalrelin.faction

import androidx.compose.runtime.Composable
import com.jalrelin.faction.ui.FactionApp
import com.jalrelin.faction.ui.theme.FactionTheme

/** The app's root: the Faction theme around the tabbed shell. */
@Composable
fun App() {
    FactionTheme { FactionApp() }
}
