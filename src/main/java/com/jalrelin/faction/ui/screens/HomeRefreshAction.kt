/*
 * Holds a Context so that calling the instance suspends on FactionApi.refresh.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import com.jalrelin.faction.data.FactionApi

internal class HomeRefreshAction(
    private val context: Context,
) {
    suspend operator fun invoke() {
        FactionApi.refresh(context)
    }
}
