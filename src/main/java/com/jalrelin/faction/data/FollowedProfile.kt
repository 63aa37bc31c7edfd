package com.jalrelin.faction.data

/**
 * Immutable profile summary; data-class equality compares all five fields together.
 */
data class FollowedProfile(
    val id: Long,
    val name: String,
    val avatarUrl: String,
    val city: String,
    val occupation: String,
)
