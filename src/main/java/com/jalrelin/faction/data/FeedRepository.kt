/*
 * Serves the feed by handing back the posts held in LiveFactionData, unchanged.
 */
package com.jalrelin.faction.data

object FeedRepository {
    fun allPosts(): List<FeedPost> = LiveFactionData.posts
}
