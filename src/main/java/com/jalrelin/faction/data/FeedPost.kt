/*
 * Holds one feed entry as plain values: the poster, image links, purchase details, posting time
 * and receipt number.
 */
package com.jalrelin.faction.data

data class FeedPost(
    val id: Int,
    val username: String,
    val cityRank: Int,
    val avatarUrl: String,
    val imageUrl: String,
    val merchant: String,
    val item: String,
    val amount: String,
    val postedAtMillis: Long,
    val receiptNo: String
)
