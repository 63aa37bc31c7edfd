/*
 * A no-argument callback that, each time it runs, stores its fixed post as the selected post.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.runtime.MutableState

import com.jalrelin.faction.data.FeedPost

private class SelectFeedPostAction(
    private val post: FeedPost,
    private val selectedPost: MutableState<FeedPost?>,
) : () -> Unit {
    override fun invoke() {
        selectedPost.value = post
    }
}
