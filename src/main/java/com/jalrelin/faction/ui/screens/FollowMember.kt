package com.jalrelin.faction.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.jalrelin.faction.data.FactionApi

/**
 * Sends the opposite of the current state. The flag flips only on success; a failure stores the
 * message, which may be null, and a cancellation goes on to the caller.
 */
private suspend fun followMember(context: Context, memberId: Long, following: MutableState<Boolean>, followError: MutableState<String?>) {
    runCatching { FactionApi.follow(context, memberId, !following.value) }
        .onSuccess { following.value = !following.value }
        .onFailure { error -> if (error is kotlinx.coroutines.CancellationException) throw error; followError.value = error.message }
}
