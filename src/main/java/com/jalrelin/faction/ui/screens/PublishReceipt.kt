/*
 * Uploads a receipt through FactionApi.publish, sending the given fields, the current receiptPhoto
 * value and an optional matched transaction id. It reports back through state the caller owns:
 * success advances step to 3, and failure stores the error message.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalrelin.faction.data.FactionApi

internal suspend fun publishReceipt(
    context: Context,
    photo: String,
    merchant: String,
    item: String,
    amount: String,
    matchedId: Long?,
    receiptPhoto: MutableState<String>,
    step: MutableIntState,
    postError: MutableState<String>,
    isUploading: MutableState<Boolean>
) {
    runCatching {
        FactionApi.publish(
            context,
            photo,
            merchant,
            item,
            amount,
            receiptPhoto.value,
            matchedId
        )
    }.onSuccess {
        // The refresh comes before the step change, so step 3 is set only after refresh returns.
        FactionApi.refresh(context)
        step.intValue = 3
    }.onFailure { error ->
        postError.value = error.message ?: "Upload failed"
    }
    isUploading.value = false
}
