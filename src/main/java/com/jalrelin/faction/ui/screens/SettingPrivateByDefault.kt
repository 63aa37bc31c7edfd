package com.jalrelin.faction.ui.screens

import android.content.Context
import com.jalrelin.faction.data.FactionApi

suspend fun setPrivateByDefault(context: Context, value: Boolean) {
    // The flag is sent as the string "true" or "false".
    FactionApi.setting(
        context = context,
        key = "private_by_default",
        value = value.toString()
    )
}
