package com.jalrelin.faction.data

import org.json.JSONObject

fun humanProfileSubtitle(age: Int?, occupation: String, city: String): String {
    // Ages outside 1..125 or null give "", e.g. 30 gives "30yo", 0 gives "".
    val ageText = age?.takeIf { it in 1..125 }?.let { "${it}yo" }.orEmpty()
    // Keeps the first word and short all-caps acronyms as written, lowercases the rest
    val occupationText = occupation.trim()
        .split(Regex("\\s+"))
        .filter(String::isNotBlank)
        .mapIndexed { index, word ->
            if (index == 0 || (word.length <= 3 && word.all(Char::isUpperCase))) word else word.lowercase()
        }
        .joinToString(" ")
    // Blank parts are dropped, so no stray spaces appear.
    val descriptor = listOf(ageText, occupationText)
        .filter(String::isNotBlank)
        .joinToString(" ")
    val cityName = city.trim()
    // E.g. 30, "Software Engineer", "Austin" gives "30yo Software engineer in Austin"; a blank
    // city yields just the descriptor, and all-blank input yields "".
    return when {
        cityName.isBlank() -> descriptor
        descriptor.isBlank() -> "In $cityName"
        else -> "$descriptor in $cityName"
    }
}

// JSON nulls come back from optString as the literal "null"; those map to empty strings
fun toDirectoryPerson(j: JSONObject) = DirectoryPerson(
    id = j.optLong("id"),
    name = j.optString("name"),
    avatarUrl = j.optString("avatar_url"),
    age = j.optInt("age").takeIf { it > 0 },
    birthDate = j.optString("birth_date").takeIf { it != "null" }.orEmpty(),
    gender = j.optString("gender").takeIf { it != "null" }.orEmpty(),
    originCountry = j.optString("origin_country").takeIf { it != "null" }.orEmpty(),
    occupation = j.optString("occupation"),
    city = j.optString("city"),
    identityStatus = j.optString("identity_status", "unverified"),
    instagramHandle = j.optString("instagram_handle").takeIf { it != "null" }.orEmpty(),
    tikTokHandle = j.optString("tiktok_handle").takeIf { it != "null" }.orEmpty(),
)
