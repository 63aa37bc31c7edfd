/*
 * Requests one member's public data by profile and member ID, ignoring the result; any thrown
 * exception reaches the caller.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context

import com.jalrelin.faction.data.FactionApi

private suspend fun loadPublicMember(context: Context, profileId: String, memberId: Long) {
    FactionApi.publicMember(context, profileId, memberId)
}
