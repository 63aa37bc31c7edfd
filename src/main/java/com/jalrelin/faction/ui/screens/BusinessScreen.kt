/*
 * Shows a profile page for one merchant, built from the posts in FeedRepository whose merchant
 * name matches businessName. The single filtered list drives both the story count in the header
 * and the scrolling list, so the two always agree. When the list is empty, a centered message
 * replaces the list. Each PostCard keeps its own details-open flag per post id and hands
 * PurchaseStory a lambda that flips it.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.data.FeedPost
import com.jalrelin.faction.data.FeedRepository

/**
 * The onBackClick default is a no-op, so the back arrow does nothing unless the caller supplies a
 * handler.
 */
@Composable
fun BusinessScreen(
    businessName: String,
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit = { }
) {
    // The filter is not wrapped in remember, so it runs again on each recomposition. Matching
    // ignores case only, so "Coffee Hut" matches "coffee hut" but not "Coffee Hut " with a
    // trailing space.
    val posts = FeedRepository.allPosts().filter {
        it.merchant.equals(businessName, ignoreCase = true)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBackClick) {
                Text("‹", fontSize = 22.sp, color = Color(0xFF1A1A1A))
            }
            Text(
                text = businessName,
                color = Color.Black,
                fontWeight = FontWeight.SemiBold,
                fontSize = 18.sp
            )
        }

        HorizontalDivider(color = Color(0xFFE8E9EB))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp)
        ) {
            Text(
                text = "BUSINESS PROFILE",
                color = Color(0xFF747E89),
                fontSize = 10.sp,
                letterSpacing = 1.5.sp
            )
            Spacer(modifier = Modifier.height(9.dp))
            Text(
                text = businessName,
                color = Color(0xFF141922),
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(modifier = Modifier.height(7.dp))
            // The count comes from posts.size and has no singular form, so one match reads "1
            // public purchase stories".
            Text(
                text = "${posts.size} public purchase stories",
                color = Color(0xFF767C88),
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(11.dp))
            Text(
                text = "Purchase stories are user posts, not verified customer reviews or transaction proof.",
                color = Color(0xFF767C88),
                fontSize = 12.sp,
                lineHeight = 17.sp
            )
        }

        HorizontalDivider(color = Color(0xFFE8E9EB))

        // Because Box fills the remaining space, the empty-state text sits centered below the
        // header rather than at its top.
        if (posts.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text("No public purchase stories", color = Color(0xFF717988), fontSize = 13.sp)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying by id keeps each card's remembered details state attached to its own
                // post. LazyColumn throws if two posts share an id.
                items(posts, key = { it.id }) { post ->
                    PostCard(post = post, isVisible = true)
                }
            }
        }
    }
}

/**
 * One story of the list, drawn as on Home at a fixed height. isVisible opens its receipt card at
 * first; Details then toggles it. The merchant is the one already shown, so its name leads nowhere.
 */
@Composable
internal fun PostCard(post: FeedPost, isVisible: Boolean) {
    // Keying remember on post.id means isVisible is read only when a card first appears for that
    // id. Later changes to it are ignored.
    var detailsOpen by remember(post.id) { mutableStateOf(isVisible) }
    // The bottom padding sits inside the fixed 520 dp, leaving a 2 dp gap between stacked cards.
    Box(Modifier.fillMaxWidth().height(520.dp).padding(bottom = 2.dp)) {
        PurchaseStory(post, {}, detailsOpen, { detailsOpen = !detailsOpen }, {}, {})
    }
}
