/*
 * Immutable person record; age is nullable, birthDate is a String, and both social handles default
 * to empty strings.
 */
package com.jalrelin.faction.data

data class DirectoryPerson(
    val id: Long,
    val name: String,
    val avatarUrl: String,
    val age: Int?,
    val birthDate: String,
    val gender: String,
    val originCountry: String,
    val occupation: String,
    val city: String,
    val status: String,
    val instagramHandle: String = "",
    val tiktokHandle: String = ""
)
