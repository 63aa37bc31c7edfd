/*
 * Shows the home feed of purchase stories as a full-screen vertical pager that moves on by itself,
 * or a placeholder screen when the repository has no posts. HomeScreen owns one shared progress
 * animation, three pause flags and a wrap counter, and passes them whole to HomeScreenPagerContent
 * for each page. When a page settles, one effect resets the flags and progress, another records a
 * view after a short delay, and the timer effect fills progress over ten seconds and then scrolls
 * to the next page, wrapping to the first. PurchaseStory draws a single post with an optional
 * ReceiptCard, and ProfileRail draws the avatars around the current index with a ring drawn from a
 * progress value.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalrelin.faction.data.FeedPost
import com.jalrelin.faction.data.FeedRepository
import com.jalrelin.faction.data.FollowStore
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.data.relativeTime
import com.jalrelin.faction.ui.components.ZoomableStoryImage
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hosts the feed; isActive and isPaused come from the caller and, with the local flags, decide
 * whether the story timer may run.
 */
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    onProfileClick: (String) -> Unit = {},
    onMerchantClick: (String) -> Unit = {},
    onCreateClick: () -> Unit = {},
    isActive: Boolean = true,
    isPaused: Boolean = false,
    onResumeFromNavigation: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    // The pager's page count lambda reads this list, so every index used below is taken modulo or
    // bounds-checked against its size.
    val allPosts = FeedRepository.allPosts()
    val pagerState = rememberPagerState(pageCount = { allPosts.size })
    // Holds how far the current story's ten-second slot has run, from 0 to 1.
    val progress = remember { Animatable(0f) }
    // The states are also handed whole to HomeScreenPagerContent, which reads and writes them.
    val detailsOpenState = remember { mutableStateOf(false) }
    val manuallyPausedState = remember { mutableStateOf(false) }
    val imageZoomedState = remember { mutableStateOf(false) }
    // These delegates read and write the same state objects that are handed to the pages, so a
    // flag set inside a page is seen here and changes storiesPaused.
    var detailsOpen by detailsOpenState
    var manuallyPaused by manuallyPausedState
    var imageZoomed by imageZoomedState
    // The timer runs only while all four of these are false.
    val storiesPaused = detailsOpen || manuallyPaused || imageZoomed || isPaused
    val context = LocalContext.current
    // Remembered so one FollowStore serves every recomposition of this screen.
    val followStore = remember { FollowStore(context) }

    // Keyed on the settled page, so swiping away within 1.5 seconds cancels the delay and no view
    // is recorded for that story.
    LaunchedEffect(pagerState.settledPage) {
        // A view only counts once the story has stayed on screen for a moment.
        delay(1_500)
        // getOrNull keeps the empty-feed case, where settledPage is 0 but there is no post, from
        // throwing.
        allPosts.getOrNull(pagerState.settledPage)?.let { post ->
            followStore.recordQualifiedView(post.username)
        }
    }

    // Each newly settled story starts unpaused, closed and unzoomed with a full timer. Clearing
    // these flags changes storiesPaused, which also restarts the timer effect below.
    LaunchedEffect(pagerState.settledPage) {
        detailsOpen = false
        manuallyPaused = false
        imageZoomed = false
        // Resetting to 0 makes the timer effect compute the full 10,000 ms for the new story.
        progress.snapTo(0f)
    }
    // A lone story wraps onto its own page, which settles no new page, so this count restarts it.
    var wraps by remember { mutableStateOf(0) }
    // Advances stories on a timer. It restarts whenever the settled page, the pause state,
    // isActive or a lone story's wrap changes, which cancels any running animation and leaves
    // progress where it stopped.
    LaunchedEffect(pagerState.settledPage, storiesPaused, isActive, wraps) {
        // Returning early leaves progress untouched, so a paused story keeps its ring where it
        // stopped.
        if (!isActive || storiesPaused || allPosts.isEmpty()) return@LaunchedEffect
        // Kept so the code after the animation can tell whether the story it timed is still the
        // settled one.
        val storyIndex = pagerState.settledPage
        // Only the time left is animated: with progress at 0.4 the tween runs (1 - 0.4) * 10,000 =
        // 6,000 ms; at 1.0 it would be 0, so it is raised to 1 ms.
        val duration = ((1f - progress.value) * 10_000f).toInt().coerceAtLeast(1)
        // This suspends until progress reaches 1; if a key changes first, the effect is cancelled
        // here and the next run resumes from the value reached.
        progress.animateTo(1f, tween(duration, easing = LinearEasing))
        // The settled page is read again, so the scroll happens only if the story that was timed
        // is still on screen.
        if (isActive && !storiesPaused && pagerState.settledPage == storyIndex && allPosts.isNotEmpty()) {
            // The modulo wraps the last story back to the first: with 5 posts, page 4 scrolls to
            // page 0.
            pagerState.animateScrollToPage((storyIndex + 1) % allPosts.size)
            // With one post the scroll targets the current page, so settledPage never changes;
            // progress is reset by hand and wraps is bumped to rerun this effect.
            if (allPosts.size == 1) { progress.snapTo(0f); wraps++ }
        }
    }

    // The black backdrop shows behind pages while the pager is between them.
    Box(
        modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // With no posts a static placeholder is shown; otherwise the pager composes one page
        // beyond each side of the screen and turns off swiping while an image is zoomed, so pinch
        // and pan gestures do not change stories.
        if (allPosts.isEmpty()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color(0xFF1B2743),
                                Color(0xFF0D1627),
                                Color(0xFF0A111E)
                            )
                        )
                    )
            ) {
                // Two rings of 250 and 190 dp and a 116 dp disc share the same center, 128 dp
                // above the middle of the screen, and together frame the camera icon.
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .offset(y = (-128).dp)
                        .size(250.dp)
                        .border(1.dp, Color(0xFF7C8EBC).copy(alpha = .18f), CircleShape)
                )
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .offset(y = (-128).dp)
                        .size(190.dp)
                        .border(1.dp, Color(0xFF7C8EBC).copy(alpha = .20f), CircleShape)
                )
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .offset(y = (-128).dp)
                        .size(116.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(Color(0xFF445780), Color(0xFF202D49))
                            )
                        )
                        .border(1.dp, Color.White.copy(alpha = .19f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Outlined.CameraAlt, null, tint = Color.White,
                        modifier = Modifier.size(38.dp)
                    )
                }

                // The brand header sits below the status bar in the top-left corner.
                Column(
                    Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(start = 23.dp, top = 23.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "FACTION", color = Color.White, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 3.2.sp
                    )
                    Spacer(Modifier.height(5.dp))
                    Text(
                        "ALL OF US", color = Color.White.copy(alpha = .5f), fontSize = 10.sp,
                        letterSpacing = 2.1.sp
                    )
                }
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .padding(start = 26.dp, end = 25.dp, bottom = 45.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The headline shows a connecting message while live data is loading and a
                    // fixed tagline otherwise.
                    Text(
                        if (LiveFactionData.loading) "Connecting to Faction" else "Every purchase\nhas a story.",
                        color = Color.White,
                        fontSize = 34.sp,
                        lineHeight = 39.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(13.dp))
                    // A load error, when there is one, replaces the default explanation text.
                    Text(
                        LiveFactionData.error ?: "The feed will fill with real purchase stories as people share them.",
                        color = Color.White.copy(alpha = .65f),
                        fontSize = 13.sp,
                        lineHeight = 20.sp
                    )
                    Spacer(Modifier.height(25.dp))
                    // The whole rounded row is the tap target and calls onCreateClick.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White)
                            .clickable(onClick = onCreateClick)
                            .padding(horizontal = 19.dp, vertical = 17.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Outlined.CameraAlt, null,
                            tint = Color(0xFF19233A),
                            modifier = Modifier.size(22.dp)
                        )
                        Spacer(Modifier.width(13.dp))
                        Text(
                            "Create a purchase story",
                            color = Color(0xFF19233A),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // The retry link appears only after an error and runs the retry in this
                    // screen's coroutine scope.
                    if (LiveFactionData.error != null) {
                        Text(
                            "Retry connection",
                            color = Color.White,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clickable { scope.launch { LiveFactionData.retry(context) } }
                                .padding(top = 15.dp)
                        )
                    }
                }
            }
        } else VerticalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1,
            userScrollEnabled = !imageZoomed
        ) { pageNumber ->
            HomeScreenPagerContent(
                pageNumber, allPosts, onMerchantClick, pagerState, isPaused, onResumeFromNavigation,
                progress, onProfileClick, detailsOpenState, manuallyPausedState, imageZoomedState
            )
        }

    }
}

/**
 * Draws one story full screen; whether the receipt card shows is decided by the caller through
 * detailsVisible, and taps, zoom changes and the Details button are reported back through the
 * callbacks.
 */
@Composable
internal fun PurchaseStory(
    post: FeedPost,
    onMerchantClick: (String) -> Unit,
    detailsVisible: Boolean,
    onDetailsClick: () -> Unit,
    onImageTap: () -> Unit,
    onZoomChanged: (Boolean) -> Unit
) {
    Box(Modifier.fillMaxSize()) {
        // Absolute paths are local files; anything else is loaded as a URL.
        val imageModel = if (post.imageUrl.startsWith("/")) {
            File(post.imageUrl)
        } else {
            post.imageUrl
        }
        // Image taps and zoom changes are passed straight up, which lets the caller pause stories
        // and lock paging while zoomed.
        ZoomableStoryImage(
            model = imageModel,
            contentDescription = "${post.username} purchase",
            modifier = Modifier.fillMaxSize(),
            onTap = onImageTap,
            onZoomChanged = onZoomChanged
        )
        // A light scrim keeps white text legible over bright images.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Black.copy(alpha = .08f),
                        .58f to Color.Transparent,
                        1f to Color.Black.copy(alpha = .78f)
                    )
                )
        )
        // The text block is pinned to the bottom, over the darkest part of the scrim.
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(start = 17.dp, end = 14.dp, bottom = 19.dp)) {
            Text(post.username, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(post.item, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(5.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 makes this inner row take the width left over, so the Details button
                // always stays at the right edge.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // Only the merchant name is tappable, and it passes that name to
                    // onMerchantClick.
                    Text(
                        post.merchant, color = Color.White.copy(alpha = .92f), fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { onMerchantClick(post.merchant) }
                    )
                    // The amount is shown as the post's own string, and the time is formatted from
                    // postedAtMillis by relativeTime.
                    Text(
                        " · ${post.amount} · ${relativeTime(post.postedAtMillis)}",
                        color = Color.White.copy(alpha = .88f), fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The Details chip only reports the tap; toggling the card is left to whoever
                // supplies detailsVisible.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.Black.copy(alpha = .24f))
                        .clickable(onClick = onDetailsClick)
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.ReceiptLong, null, tint = Color.White, modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Details", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }

            // The card expands below the caption row and collapses again when detailsVisible turns
            // false.
            AnimatedVisibility(detailsVisible) {
                ReceiptCard(post)
            }
        }
    }
}

/**
 * A white card that repeats the post's merchant, item, amount and time and labels them as posted
 * details rather than a verified receipt.
 */
@Composable
private fun ReceiptCard(post: FeedPost) {
    Column(
        Modifier
            .padding(top = 10.dp).fillMaxWidth()
            .clip(RoundedCornerShape(10.dp)).background(Color.White).padding(13.dp)
    ) {
        Text(post.merchant, color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text("Purchase story · not bank verified", color = Color(0xFF737373), fontSize = 10.sp)
        Spacer(Modifier.height(9.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(post.item, Modifier.weight(1f), color = Color.Black, fontSize = 12.sp)
            Text(post.amount, color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // A receiptNo of exactly "ILLUSTRATIVE" selects the illustrative label; any other
            // value gets the no-bank-verification label.
            Text(
                if (post.receiptNo == "ILLUSTRATIVE") "Illustrative purchase" else "No bank verification", Modifier.weight(1f),
                color = Color(0xFF8A8A8A), fontSize = 9.sp
            )
            Text(relativeTime(post.postedAtMillis), color = Color(0xFF8A8A8A), fontSize = 9.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Posted purchase details only · Not a receipt", color = Color(0xFF888888),
            fontSize = 9.sp
        )
    }
}

/** Black and white stripes forming a small barcode glyph. */
private fun barcodeBrush() = Brush.horizontalGradient(
    listOf(
        Color.Black, Color.White, Color.Black, Color.Black, Color.White, Color.Black,
        Color.White, Color.White, Color.Black, Color.White, Color.Black, Color.White,
        Color.Black, Color.Black, Color.White, Color.Black, Color.White, Color.Black
    )
)

/**
 * Shows five avatars centered on index, with the middle one ringed by a progress arc; a tap on any
 * avatar passes that post's username to onProfileClick.
 */
@Composable
internal fun ProfileRail(
    list: List<FeedPost>,
    index: Int,
    progress: Float,
    onProfileClick: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Arrows hint that the feed scrolls both ways.
        Icon(
            Icons.Filled.KeyboardArrowUp, null,
            tint = Color.White.copy(alpha = .62f), modifier = Modifier.size(17.dp)
        )
        // Offsets -2..2 place the current post in the middle; neighbours at distance 1 are 32 dp
        // at 62% alpha and those at distance 2 are 25 dp at 28%.
        for (offset in -2..2) {
            // Adding the size before the second modulo keeps negative sums in range: with 3 posts,
            // index 0 and offset -2 give (-2 % 3 + 3) % 3 = 1. With fewer than five posts the same
            // avatars repeat.
            val profileIndex = ((index + offset) % list.size + list.size) % list.size
            if (offset == 0) Box(
                Modifier
                    .padding(vertical = 3.dp)
                    .size(50.dp)
                    .clickable { onProfileClick(list[profileIndex].username) },
                contentAlignment = Alignment.Center
            ) {
                // The progress arc rings the active profile image.
                Canvas(Modifier.fillMaxSize()) {
                    // The arc starts at the top (-90 degrees) and sweeps clockwise in proportion
                    // to progress: 0.25 draws a 90 degree quarter ring.
                    drawArc(
                        color = Color.White,
                        startAngle = -90f,
                        sweepAngle = progress * 360f,
                        useCenter = false,
                        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
                // The 45 dp avatar sits inside the 50 dp box, leaving a margin for the 2 dp ring
                // to show around it.
                AsyncImage(
                    list[profileIndex].avatarUrl, list[profileIndex].username,
                    Modifier.size(45.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            else AsyncImage(
                list[profileIndex].avatarUrl, list[profileIndex].username,
                Modifier
                    .padding(vertical = 4.dp)
                    .size(if (abs(offset) == 1) 32.dp else 25.dp)
                    .clip(CircleShape)
                    .clickable { onProfileClick(list[profileIndex].username) },
                contentScale = ContentScale.Crop,
                alpha = if (abs(offset) == 1) .62f else .28f
            )
        }
        Icon(
            Icons.Filled.KeyboardArrowDown, null,
            tint = Color.White.copy(alpha = .62f), modifier = Modifier.size(17.dp)
        )
    }
}
