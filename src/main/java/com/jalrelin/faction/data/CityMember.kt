/*
 * Immutable ranked member record; spent stays a String and intention defaults to null.
 */
package com.jalrelin.faction.data

data class CityMember(
    val rank: Int,
    val name: String,
    val subtitle: String,
    val avatarUrl: String,
    val spent: String,
    val increase: Int,
    val rankChange: Int,
    val intention: String? = null
)
