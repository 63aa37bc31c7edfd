/*
 * Stores the private-by-default flag as the text "true" or "false" via FactionApi.setting.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.setting

suspend fun setPrivateByDefault(context: Context, value: Boolean) {
    FactionApi.setting(
        "private_by_default",
        value = value.toString(),
        context = context
    )
}
