/*
 * Bundles one member's public profile with their financial entries and per-key totals, each total
 * a pair of Long values. It also carries whether an entry can be added, a pending count and
 * labels. Social handles, follow state, followed profiles and badges are optional and default to
 * empty or false.
 */
package com.jalrelin.faction.data

data class PublicMember(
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
    val financialEntries: List<PublicFinancialEntry>,
    val financialTotals: Map<String, Pair<Long, Long>>,
    val canAddEntry: Boolean,
    val pendingCount: Int,
    val labels: List<String>,
    val instagramHandle: String = "",
    val tiktokHandle: String = "",
    val viewerFollowing: Boolean = false,
    val followingProfiles: List<FollowedProfile> = emptyList(),
    val badges: List<IntentionBadge> = emptyList(),
)
