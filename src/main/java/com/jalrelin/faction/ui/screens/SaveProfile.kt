/*
 * Saves trimmed profile fields through updateProfile, then navigates back.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jalrelin.faction.data.updateProfile

suspend fun saveProfile(
    context: Context,
    onBack: () -> Unit,
    name: MutableState<String>,
    city: MutableState<String>,
    occupation: MutableState<String>,
    birthDate: MutableState<String>,
    gender: MutableState<String>,
    legalName: MutableState<String>
) {
    // Arguments are passed by position with legalName second, not in this function's parameter
    // order; onBack runs only if the update returns without throwing.
    updateProfile(
        name.value.trim(),
        legalName.value.trim(),
        city.value.trim(),
        occupation.value.trim(),
        birthDate.value.trim(),
        gender.value.trim(),
        context
    )
    onBack()
}
