/*
 * Draws one pager page: the post's PurchaseStory, a centred play icon while playback is paused and
 * a ProfileRail on the left. The details, manual-pause and zoom flags are MutableStates passed in
 * from outside and shared by every page. Each handler writes them only when this page is the
 * pager's settled page, so neighbouring pages that are composed during a swipe cannot change the
 * visible post's state. For the same reason, the rail shows the shared progress animation only on
 * the settled page and shows 0 on other pages.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalrelin.faction.data.FeedPost

// Content of one vertical pager page
@Composable
internal fun PagerScope.HomeScreenPagerContent(
    page: Int,
    posts: List<FeedPost>,
    onOpenBusiness: (String) -> Unit,
    pagerState: PagerState,
    navPaused: Boolean,
    onResumeFromNavigation: () -> Unit,
    progress: Animatable<Float, AnimationVector1D>,
    onOpenProfile: (String) -> Unit,
    detailsOpen: MutableState<Boolean>,
    manuallyPaused: MutableState<Boolean>,
    zoomed: MutableState<Boolean>,
) {
    Box(Modifier.fillMaxSize()) {
        // page must be a valid index into posts, or this lookup throws.
        val post   = posts[page]
        // Details are shown only on the settled page even when detailsOpen is true, so the pages
        // around it always render closed.
        PurchaseStory(
            post         = post,
            onMerchantClick = onOpenBusiness,
            detailsVisible = detailsOpen.value && page == pagerState.settledPage,
            onDetailsClick = { if (page == pagerState.settledPage) detailsOpen.value = !detailsOpen.value },
            onImageTap   = {
                if (page == pagerState.settledPage) {
                    // After a navigation pause, one tap clears the manual pause and asks the
                    // caller to resume, so playback starts again at once. Otherwise each tap
                    // toggles the manual pause.
                    if (navPaused) {
                        manuallyPaused.value = false
                        onResumeFromNavigation()
                    } else {
                        manuallyPaused.value = !manuallyPaused.value
                    }
                }
            },
            onZoomChanged = { isZoomed ->
                if (page == pagerState.settledPage) zoomed.value = isZoomed
            },
        )
        // Play icon — only on the settled post when paused
        if (page == pagerState.settledPage &&
            (manuallyPaused.value || navPaused) &&
            !detailsOpen.value) {
            // The icon appears for either pause source, manual or navigation, but stays hidden
            // while the details are open.
            Icon(
                imageVector        = Icons.Outlined.PlayCircleOutline,
                contentDescription = "Resume playback",
                modifier           = Modifier.align(Alignment.Center).size(43.dp),
                tint               = Color.White.copy(alpha = 0.78f),
            )
        }

        // rail rendered above the story
        ProfileRail(
            list       = posts,
            index      = page,
            progress   = if (page == pagerState.settledPage) progress.value else 0f,
            onProfileClick = onOpenProfile,
            modifier   = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 8.dp),
        )
    }
}
