/*
 * Posts the six profile fields to the profile endpoint with the stored token, then returns the
 * Result of FactionApi.refresh.
 */
package com.jalrelin.faction.data

import android.content.Context
import org.json.JSONObject

internal suspend fun updateProfile(
    name: String,
    legalName: String,
    city: String,
    occupation: String,
    birthDate: String,
    gender: String,
    context: Context
): Result<JSONObject> {
    FactionApi.post(
        "profile",
        JSONObject()
            .put("name", name)
            .put("legal_name", legalName)
            .put("city", city)
            .put("occupation", occupation)
            .put("birth_date", birthDate)
            .put("gender", gender),
        FactionApi.token(context)
    )
    // The profile post's own reply is dropped, so the returned Result comes from refresh alone.
    return FactionApi.refresh(context)
}
