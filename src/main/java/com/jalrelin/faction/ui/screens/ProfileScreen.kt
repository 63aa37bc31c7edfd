/*
 * Draws a member's profile screen in Jetpack Compose and the helpers for its Assets, Following and
 * About tabs. ProfileScreen turns preferredProfileKey into a member id, asks FactionApi for that
 * member when it opens, and reads what it shows from LiveFactionData's shared tables and from
 * FeedRepository. Remembered state keyed on preferredProfileKey chooses what is drawn. A badge
 * offer, an entry form, a zoomed avatar or a zoomed post each takes over the whole screen through
 * an early return. Otherwise the hero, the stats, the actions and one of four tab bodies are
 * drawn. formatProfileAmount gives the short money text used by the stats card.
 */
package com.jalrelin.faction.ui.screens

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.FeedPost
import com.jalrelin.faction.data.FeedRepository
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.data.PublicMember
import com.jalrelin.faction.data.humanProfileSubtitle
import com.jalrelin.faction.ui.components.ZoomableStoryImage
import com.jalrelin.faction.BuildConfig
import com.jalrelin.faction.R
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * ProfileInk and ProfileMuted are internal, so other screens in the module can use them;
 * ProfileCanvas and ProfileAccent are used only in this file.
 */
internal val ProfileInk = Color(0xFF1B263D)
internal val ProfileMuted = Color(0xFF7B869A)
private val ProfileCanvas = Color(0xFFF5F6FA)
private val ProfileAccent = Color(0xFF5B66B6)

/**
 * The checks run in a fixed order: badge offer, then entry form, then avatar, then expanded post,
 * then the main layout. The first overlay whose state is set draws and returns, so only one of
 * them is ever on screen. All callbacks default to no-ops.
 */
@Composable
fun ProfileScreen(
    modifier: Modifier = Modifier,
    preferredProfileKey: String = "",
    onBack: () -> Unit = {},
    onOpenCity: (String) -> Unit = {},
    onOpenEditProfile: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Each piece of state here is remembered with preferredProfileKey as its key. Opening a
    // different profile in the same composable therefore resets the tab to Posts and closes every
    // overlay.
    var section by remember(preferredProfileKey) { mutableIntStateOf(0) } // 0 Posts, 1 Assets, 2 Following, 3 About
    // When this is true, PublicFinancialEntryScreen replaces the whole profile. It is set by the
    // Add entry buttons in the hero and in the Assets tab.
    var addEntryOpen by remember(preferredProfileKey) { mutableStateOf(false) }
    // Badge whose intention offer screen is open.
    var offeringBadgeId by remember(preferredProfileKey) { mutableStateOf<Int?>(null) }
    // avatarExpanded and expandedPost each open a full-screen zoom view. Clearing them returns to
    // the profile.
    var avatarExpanded by remember(preferredProfileKey) { mutableStateOf(false) }
    var expandedPost by remember(preferredProfileKey) { mutableStateOf<FeedPost?>(null) }

    // Resolve the profile we're viewing: the caller picks it via preferredProfileKey
    val profileKey = preferredProfileKey
    // This is null until the member appears in publicMembers. Many fields below then fall back to
    // the city row or to fixed defaults.
    val memberFromKey = LiveFactionData.publicMembers[profileKey]
    val currentMemberId = LiveFactionData.selfMemberId

    // Resolve member ID - prefixed keys carry it, other keys go through the member table
    val targetMemberId: Long? = remember(profileKey, currentMemberId) {
        if (profileKey.startsWith("member:") || profileKey.startsWith("famous:")) {
            profileKey.substringAfter(":").substringBefore(":").toLongOrNull()
        } else {
            // An unprefixed key is looked up in memberIds first. If that fails, a key equal to the
            // member's own name or "Your profile" uses selfMemberId, and a value of zero or less
            // counts as no id.
            LiveFactionData.memberIds[profileKey]
                // A key naming yourself opens your own profile.
                ?: if (profileKey == LiveFactionData.memberName || profileKey == "Your profile") {
                    LiveFactionData.selfMemberId.takeIf { it > 0L }
                } else null
        }
    }
    // This is false whenever no id resolved, even if the key names the current user.
    val isViewingOwnProfile = targetMemberId != null && targetMemberId == LiveFactionData.selfMemberId

    // The member's own name wins when loaded. Otherwise the own profile uses memberName, or "Your
    // profile" when that is blank. Any other key uses its text after the last colon, so
    // "city:Porto:Ana" shows "Ana" and a key ending in ":" shows "Profile".
    val name = memberFromKey?.name ?: if (isViewingOwnProfile) LiveFactionData.memberName.ifBlank { "Your profile" } else {
        profileKey.substringAfterLast(":").ifBlank { "Profile" }
    }

    // Refresh the viewed member's public profile on open.
    LaunchedEffect(profileKey, targetMemberId) {
        // Only positive ids reach the API. The effect restarts whenever the key or the resolved id
        // changes.
        if (targetMemberId != null && targetMemberId > 0L) {
            FactionApi.publicMember(context, profileKey, targetMemberId)
        }
    }
    // The offer screen needs a member id. If targetMemberId is null, offeringBadgeId stays set but
    // the profile is drawn as normal.
    offeringBadgeId?.let { badgeId ->
        if (targetMemberId != null) {
            BadgeOfferScreen(targetMemberId, badgeId) { offeringBadgeId = null }
            return
        }
    }

    // Closing the entry screen clears the flag and fetches the member again in the screen's
    // coroutine scope, so new totals and pendingCount can show.
    if (addEntryOpen && targetMemberId != null) {
        PublicFinancialEntryScreen(targetMemberId, name) {
            addEntryOpen = false
            // Refresh the profile after the entry screen closes
            scope.launch {
                FactionApi.publicMember(context, profileKey, targetMemberId)
            }
        }
        return
    }

    if (avatarExpanded) {
        // Zoomable full-screen portrait; dismissing is ignored while zoomed.
        var zoomed by remember { mutableStateOf(false) }
        Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            ZoomableStoryImage(
                imageUrl = memberFromKey?.avatarUrl,
                label = name,
                modifier = Modifier.fillMaxSize(),
                onDismiss = { if (!zoomed) avatarExpanded = false },
                onZoomChange = { zoomed = it }
            )
            IconButton(onClick = { avatarExpanded = false }, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding()) {
                Text("✕")
            }
        }
        return
    }

    expandedPost?.let { post ->
        // Zoomable full-screen purchase-story image (tap a grid cell) on an
        // opaque black backdrop, with the item and price along the bottom.
        Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            // Keying on post.id makes each newly opened post start unzoomed.
            var zoomed by remember(post.id) { mutableStateOf(false) }
            ZoomableStoryImage(
                imageUrl = post.imageUrl,
                label = post.item,
                modifier = Modifier.fillMaxSize(),
                onDismiss = { if (!zoomed) expandedPost = null },
                onZoomChange = { zoomed = it }
            )
            IconButton(
                onClick = { expandedPost = null },
                modifier = Modifier.align(Alignment.TopStart).statusBarsPadding()
            ) { Text("✕") }
            Column(modifier = Modifier.align(Alignment.BottomStart).padding(19.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(post.item, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, color = Color.White)
                Text("${post.merchant} · ${post.amount}", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
            }
        }
        return
    }

    // The city row is matched on the display name. If names repeat, the first row wins. A null
    // result hides the rank and drops the avatar and city fallbacks.
    val cityRow = LiveFactionData.cityMembers.firstOrNull { it.name == name }
    // Ranks are hidden while LiveFactionData.illustrativeRankings is true, and the stats card then
    // shows "—".
    val rank = cityRow?.rank?.takeIf { !LiveFactionData.illustrativeRankings }
    // The member's labels are used when there are any. Otherwise the city row's intention becomes
    // a single pill. With neither, the list is empty and the pill row is skipped.
    val badges = (memberFromKey?.labels ?: emptyList()).ifEmpty {
        listOfNotNull(cityRow?.intention)
    }
    // Net worth shows only when the member has public totals in exactly one currency.
    val displayTotal = memberFromKey?.financialTotals?.entries?.singleOrNull()
    val worth = displayTotal?.let { (ccy, sums) ->
        formatProfileAmount(ccy, sums.first - sums.second)
    } ?: "—"
    // These are the feed posts whose username matches the display name, ignoring case. The list is
    // rebuilt on every recomposition and also drives the Posts count.
    val posts = FeedRepository.allPosts().filter {
        it.username.equals(name, ignoreCase = true)
    }
    // An absent verification status reads as unverified.
    val verification = memberFromKey?.status ?: "unverified"
    // Follow state mirrors the viewed member's viewerFollowing flag.
    var following by remember(preferredProfileKey) { mutableStateOf(false) }
    LaunchedEffect(memberFromKey?.viewerFollowing, targetMemberId) {
        following = memberFromKey?.viewerFollowing == true
    }
    // Holds the last follow error. A successful toggle clears it.
    var followMessage by remember(preferredProfileKey) { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier.fillMaxSize().background(ProfileCanvas).statusBarsPadding()
    ) {
        // Back bar (verification + share live at trailing).
        Row(
            modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Text("←") }
            Spacer(Modifier.weight(1f))
            // The share button appears only for a positive id. Trailing slashes are trimmed from
            // the origin, so the URL has exactly one slash before "p".
            if (targetMemberId != null && targetMemberId > 0) {
                IconButton(onClick = {
                    val shareUrl = "${BuildConfig.FACTION_PUBLIC_ORIGIN.trimEnd('/')}/p/${targetMemberId}"
                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, shareUrl)
                    }
                    context.startActivity(Intent.createChooser(sendIntent, "Share profile"))
                }) { Text("↗") }
            }
            // Only the exact lowercase string "verified" shows the label; the "unverified" default
            // and any other status show nothing.
            if (verification == "verified") {
                Text("Verified", modifier = Modifier.padding(end = 15.dp), color = ProfileMuted, fontSize = 10.sp)
            }
        }

        // Proof of life hero.
        Column(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            // Near-square avatar tile beside the identity column.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping the tile always opens the avatar overlay, even when there is no image.
                // The overlay passes memberFromKey's URL only.
                Box(
                    modifier = Modifier.size(89.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color(0xFFE9ECF4))
                        .clickable { avatarExpanded = true },
                    contentAlignment = Alignment.Center
                ) {
                    // The elvis falls back to the city row only when the member's URL is null. A
                    // blank member URL therefore shows the placeholder icon, even if the city row
                    // has an image.
                    if (!(memberFromKey?.avatarUrl ?: cityRow?.avatarUrl).isNullOrBlank()) {
                        AsyncImage(
                            model = memberFromKey?.avatarUrl ?: cityRow?.avatarUrl,
                            contentDescription = name,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Outlined.PersonOutline,
                            contentDescription = null,
                            modifier = Modifier.size(33.dp),
                            tint = Color(0xFF7C869B)
                        )
                    }
                }
                Spacer(Modifier.width(13.dp))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight with fill = false lets the name take only the width it needs,
                        // then shrink and ellipsize when space runs out.
                        Text(name, modifier = Modifier.weight(1f, fill = false), color = ProfileInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                    if (badges.isNotEmpty()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // At most three pills are shown, inside a horizontally scrolling row.
                            badges.take(3).forEach { label ->
                                Text(
                                    text = label,
                                    modifier = Modifier
                                        .background(Color(0xFFE9ECFC), RoundedCornerShape(5.dp))
                                        // Tap an intention pill to open the offer
                                        // screen for the matching badge, if any.
                                        .clickable {
                                            // A pill is matched to a badge by exact name. A pill
                                            // with no matching badge, such as a city-row
                                            // intention, does nothing when tapped.
                                            val badgeId = memberFromKey?.badges?.firstOrNull { it.name == label }?.id
                                            if (badgeId != null) offeringBadgeId = badgeId
                                        }
                                        .padding(horizontal = 7.dp, vertical = 4.dp),
                                    color = Color(0xFF505BB0),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1
                                )
                            }
                        }
                    }

                    // A blank member city falls back to the city row's subtitle after its last "
                    // in ". For example, "Designer in Porto" gives "Porto". A subtitle without "
                    // in " is used whole, because substringAfterLast returns the full string when
                    // the delimiter is missing. The literal text "null" is ignored.
                    val effectiveCity = memberFromKey?.city?.takeIf { it.isNotBlank() }
                        ?: (cityRow?.subtitle?.substringAfterLast(" in ")?.takeIf { it.isNotBlank() && it != "null" } ?: "")
                    val bio = humanProfileSubtitle(memberFromKey?.age, memberFromKey?.occupation ?: "", effectiveCity)
                    if (bio.isNotBlank()) {
                        // The bio is tappable, but the tap opens only memberFromKey.city. A city
                        // taken from the city-row fallback is shown but does nothing.
                        Text(
                            bio,
                            modifier = Modifier.clickable {
                                val city = memberFromKey?.city
                                if (!city.isNullOrBlank()) onOpenCity(city)
                            },
                            color = Color(0xFF647188),
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                    // Each triple holds the label, the handle and a URL prefix. Blank handles are
                    // dropped. A tap opens the prefix, then the handle, then a trailing slash.
                    val social = listOf(
                        Triple("Instagram", memberFromKey?.instagramHandle ?: "", "https://www.instagram.com/"),
                        Triple("TikTok", memberFromKey?.tiktokHandle ?: "", "https://www.tiktok.com/@")
                    ).filter { it.second.isNotBlank() }
                    social.forEach { (label, handle, baseUrl) ->
                        Row(
                            modifier = Modifier.clickable { uriHandler.openUri("$baseUrl$handle/") },
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The icon choice is two-way: any label other than "Instagram" uses
                            // the TikTok drawable.
                            Image(
                                painter = painterResource(
                                    id = if (label == "Instagram") R.drawable.ic_instagram else R.drawable.ic_tiktok
                                ),
                                contentDescription = label,
                                modifier = Modifier.size(14.dp)
                            )
                            Text("@$handle", color = ProfileAccent, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }

            Spacer(Modifier.height(17.dp))

            // Stats card.
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFFF3F5F9), RoundedCornerShape(13.dp)).padding(horizontal = 10.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The three stats get equal weight. Rank is shown as "#" plus the number, and a
                // missing rank or worth shows "—".
                listOf(
                    Pair(posts.size.toString(), "Posts"),
                    Pair(rank?.let { "#$it" } ?: "—", "City rank"),
                    Pair(worth, "Net worth")
                ).forEach { (value, label) ->
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(value, color = ProfileInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        Spacer(Modifier.height(3.dp))
                        Text(label, color = ProfileMuted, fontSize = 10.sp, maxLines = 1)
                    }
                }
            }
            // The disclaimer appears exactly when a single-currency net worth was computed above.
            if (displayTotal != null) {
                Text(
                    "Calculated from public entries · Unverified",
                    modifier = Modifier.fillMaxWidth().padding(top = 7.dp),
                    color = ProfileMuted,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.height(12.dp))

            // Actions.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // This is the server's flag. It is false while the member is not loaded.
                val canAddEntry = memberFromKey?.canAddEntry == true
                // The own profile shows Edit in place of Follow, because following yourself is not
                // offered.
                if (!isViewingOwnProfile) {
                    Button(
                        onClick = {
                            if (targetMemberId != null) {
                                // next is taken from the state at tap time. following changes only
                                // after setFollowing succeeds. A failure keeps the old label and
                                // shows the exception message, or a default text.
                                scope.launch {
                                    val next = !following
                                    FactionApi.setFollowing(context, targetMemberId, next)
                                        .onSuccess {
                                            following = next
                                            followMessage = null
                                        }
                                        .onFailure { followMessage = it.message ?: "Couldn't update follow" }
                                }
                            }
                        },
                        modifier = Modifier.weight(1f).height(41.dp),
                        enabled = targetMemberId != null,
                        shape = RoundedCornerShape(11.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ProfileInk)
                    ) { Text(if (following) "Following" else "Follow", fontSize = 12.sp) }
                } else {
                    Button(
                        onClick = { onOpenEditProfile() },
                        modifier = Modifier.weight(1f).height(41.dp),
                        shape = RoundedCornerShape(11.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ProfileInk)
                    ) { Text("Edit") }
                }
                // Add entry can appear next to either Follow or Edit, and the two buttons share
                // the row equally.
                if (canAddEntry) {
                    Button(onClick = {
                        addEntryOpen = true
                    },
                        modifier = Modifier.weight(1f).height(41.dp),
                        shape = RoundedCornerShape(11.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE8EAF9), contentColor = ProfileInk),
                        enabled = true
                    ) { Text("Add entry") }
                }
            }

            // The follow error is shown under the actions until a later toggle succeeds.
            followMessage?.let {
                Text(it, color = Color(0xFFB94040), fontSize = 11.sp)
            }

            // Show pending status if submitted
            if ((memberFromKey?.pendingCount ?: 0) > 0) {
                // A null pendingCount counts as zero, so the notice shows only when the server
                // reports at least one pending entry.
                Text("Your submitted entry is pending review", modifier = Modifier.padding(top = 7.dp), color = ProfileMuted, fontSize = 10.sp)
            }
        }

        Spacer(Modifier.height(8.dp))

        // Section tabs.
        Row(modifier = Modifier.fillMaxWidth().height(44.dp).background(Color.White), verticalAlignment = Alignment.Top) {
            // Each tab's index is the section value it sets. The selected tab gets bold ink text
            // and an underline 40% of its width.
            listOf("Posts", "Assets", "Following", "About").forEachIndexed { i, label ->
                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight().clickable { section = i },
                    contentAlignment = Alignment.Center
                ) {
                    Text(label, color = if (section == i) ProfileInk else ProfileMuted, fontSize = 12.sp, fontWeight = if (section == i) FontWeight.SemiBold else FontWeight.Normal)
                    if (section == i) Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth(0.4f).height(2.dp).background(ProfileInk))
                }
            }
        }

        // Any section value other than 0, 1 or 2 falls to About.
        when (section) {
            0 -> {
                if (posts.isEmpty()) ProfileEmpty("No purchase stories yet")
                else LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Post ids are used as lazy keys, so they must be unique within posts; the
                    // lazy grid rejects duplicate keys.
                    items(posts, key = { it.id }) { post ->
                        Box(modifier = Modifier.clickable { expandedPost = post }) {
                            AsyncImage(
                                model = post.imageUrl,
                                contentDescription = post.item,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
            }
            1 -> ProfileFinancialEntries(member = memberFromKey, onAdd = { addEntryOpen = true })
            2 -> ProfileConnections(member = memberFromKey)
            else -> ProfileAbout(member = memberFromKey)
        }
    }
}

/**
 * minor is in hundredths, so it is divided by 100. Example: 123456789 gives 1234567.89, which
 * passes the 1e6 test and shows "$1.23M". 1500000 gives "$15,000", with no cents. 99999 gives
 * "$999.99". The thresholds use the absolute value, so -150 gives "$-1.50". An unlisted code such
 * as "JPY" is written as the code and a space before the number.
 */
internal fun formatProfileAmount(cc: String, minor: Long): String {
    val v = minor / 100.0
    val sym = when (cc) { "USD" -> "$"; "EUR" -> "€"; "GBP" -> "£"; "PHP" -> "₱"; else -> "$cc " }
    val num = when {
        // Locale.US fixes "." as the decimal mark and "," as the grouping mark, whatever the
        // device locale is.
        kotlin.math.abs(v) >= 1e9 -> String.format(Locale.US, "%.2fB", v / 1e9)
        kotlin.math.abs(v) >= 1e6 -> String.format(Locale.US, "%.2fM", v / 1e6)
        // From 10,000 up, drop the cents
        kotlin.math.abs(v) >= 10_000 -> String.format(Locale.US, "%,.0f", v)
        else -> String.format(Locale.US, "%,.2f", v)
    }
    return "$sym$num"
}

/**
 * Builds a region-only Locale and returns its English country name. If building the locale throws,
 * the raw code is returned unchanged.
 */
private fun countryName(code: String): String =
    try { java.util.Locale.Builder().setRegion(code).build().getDisplayCountry(java.util.Locale.ENGLISH) } catch (_: Throwable) { code }

@Composable
private fun ProfileFinancialEntries(member: PublicMember?, onAdd: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    val entries = member?.financialEntries ?: emptyList()
    val totals = member?.financialTotals ?: emptyMap()

    LazyColumn(
        contentPadding = PaddingValues(horizontal = 15.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (totals.isNotEmpty()) {
            items(totals.entries.toList()) { (ccy, sums) ->
                val net = sums.first - sums.second
                val sym = when (ccy) { "USD" -> "$"; "EUR" -> "€"; "GBP" -> "£"; "PHP" -> "₱"; else -> "$ccy " }
                val v = net / 100.0
                val display = "$sym${String.format(java.util.Locale.US, "%,.2f", v)}"
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(text = display, color = ProfileInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text("$ccy total", color = ProfileMuted, fontSize = 11.sp)
                }
            }
        }
        // The empty state can appear under totals that are not empty. Its Add entry button shows
        // only when the server allows entries.
        if (entries.isEmpty()) item {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                ProfileEmpty("No public entries yet")
                if (member?.canAddEntry == true) {
                    Button(onClick = onAdd) { Text("Add entry") }
                }
            }
        }
        // Entry ids are lazy keys and must be unique in the list.
        items(entries, key = { it.id }) { entry ->
            ProfileFinancialEntryItem(entry, uriHandler)
        }
    }
}

@Composable
private fun ProfileAbout(member: PublicMember?) {
    val uriHandler = LocalUriHandler.current
    member ?: run { ProfileEmpty("Profile details are loading"); return }
    // Rows come in a fixed order, and null or blank fields are skipped. Age is checked only for
    // null. Origin is shown through countryName.
    val rows = listOfNotNull(
        member.age?.let { "Age" to it.toString() },
        member.occupation?.takeIf(String::isNotBlank)?.let { "Occupation" to it },
        member.city?.takeIf(String::isNotBlank)?.let { "City" to it },
        member.gender?.takeIf(String::isNotBlank)?.let { "Gender" to it },
        member.birthDate?.takeIf(String::isNotBlank)?.let { "Born" to it },
        member.originCountry?.takeIf(String::isNotBlank)?.let { "Origin" to countryName(it) },
        member.instagramHandle?.takeIf(String::isNotBlank)?.let { "Instagram" to "@$it" },
        member.tiktokHandle?.takeIf(String::isNotBlank)?.let { "TikTok" to "@$it" }
    )
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 15.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // isUrl matches any value starting with "http", whatever its key, so such an occupation or
        // city becomes a link. The handle rows always start with "@" because they are built that
        // way above.
        items(rows) { (k, v) ->
            val isUrl = v.startsWith("http")
            val isInstagram = k == "Instagram" && v.startsWith("@")
            val isTiktok = k == "TikTok" && v.startsWith("@")

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = k,
                    color = ProfileMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.width(85.dp)
                )

                // The when picks one anonymous composable for this row, and value() calls it at
                // once. drop(1) removes the "@" before the handle goes into the profile URL.
                val value: @Composable () -> Unit = when {
                    isInstagram -> @Composable fun() {
                        Row(
                            modifier = Modifier.clickable {
                                uriHandler.openUri("https://www.instagram.com/${v.drop(1)}/")
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_instagram),
                                contentDescription = "Instagram",
                                modifier = Modifier.size(14.dp)
                            )
                            Text(
                                text = v,
                                color = ProfileAccent,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    isTiktok -> @Composable fun() {
                        Row(
                            modifier = Modifier.clickable {
                                uriHandler.openUri("https://www.tiktok.com/@${v.drop(1)}/")
                            },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_tiktok),
                                contentDescription = "TikTok",
                                modifier = Modifier.size(14.dp)
                            )
                            Text(
                                text = v,
                                color = ProfileAccent,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    isUrl -> @Composable fun() {
                        Text(
                            text = v,
                            color = ProfileAccent,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable { uriHandler.openUri(v) },
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    else -> @Composable fun() {
                        Text(
                            text = v,
                            color = ProfileInk,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                value()
            }
        }
        // When there are no rows, the list holds only an empty padded box, with no message.
        if (rows.isEmpty()) item { Box(modifier = Modifier.fillMaxWidth().padding(24.dp)) }
    }
}

@Composable
private fun ProfileConnections(member: PublicMember?) {
    // Profiles this member follows.
    val following = member?.followingProfiles ?: emptyList()
    if (following.isEmpty()) {
        ProfileEmpty("Not following anyone yet")
        return
    }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // Followed profile ids are lazy keys and must be unique.
        items(following, key = { it.id }) { profile ->
            Row(
                modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(10.dp)).padding(9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.size(28.dp).background(Color(0xFFEBE6DE), RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                    if (profile.avatarUrl.isNullOrBlank()) Icon(Icons.Outlined.PersonOutline, contentDescription = null, tint = ProfileMuted, modifier = Modifier.size(16.dp))
                    else AsyncImage(model = profile.avatarUrl, contentDescription = profile.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                Spacer(Modifier.width(9.dp))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(profile.name, color = ProfileInk, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The label joins the occupation with the last comma-separated part of the
                    // city. For example, "Porto, Portugal" gives "Portugal". A null city or the
                    // literal "null" drops the city part.
                    val profileLabel = listOfNotNull(
                        profile.occupation?.takeIf(String::isNotBlank),
                        profile.city?.substringAfterLast(",")?.trim().takeUnless { it == "null" }
                    ).joinToString(" · ")
                    if (profileLabel.isNotBlank()) {
                        Text(profileLabel, color = ProfileMuted, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Every row shows the same fixed marker, and it has no tap action.
                Text("Following ✓", color = Color(0xFF1E9663), fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
internal fun ProfileEmpty(message: String) {
    Box(modifier = Modifier.fillMaxSize().padding(25.dp), contentAlignment = Alignment.Center) {
        Text(message, color = ProfileMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
