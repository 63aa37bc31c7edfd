/*
 * The root composable, which shows either a five-page horizontal pager with its own bottom bar or
 * a single full-screen screen drawn in its place. The full-screen screens are chosen by state
 * variables checked in a fixed order: badgeOffer, then settingsDetail, then openProfile, then
 * openPeopleSearch, then openBusiness. The first one that is set is drawn and the function returns
 * early, so the pager is not composed. Child screens receive lambdas that set or clear these
 * variables, so navigation is driven entirely by state. Effects refresh data on start, react to
 * LiveFactionData values, and load the city leaderboard whenever the selected city changes.
 */
package com.jalrelin.faction.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.ui.screens.AssetsScreen
import com.jalrelin.faction.ui.screens.BadgeOfferScreen
import com.jalrelin.faction.ui.screens.BusinessScreen
import com.jalrelin.faction.ui.screens.CityScreen
import com.jalrelin.faction.ui.screens.FactionSettingDetail
import com.jalrelin.faction.ui.screens.FinancialAccountsScreen
import com.jalrelin.faction.ui.screens.HomeScreen
import com.jalrelin.faction.ui.screens.IntentionBadgesSettings
import com.jalrelin.faction.ui.screens.IntentionEngagementsScreen
import com.jalrelin.faction.ui.screens.PeopleSearchScreen
import com.jalrelin.faction.ui.screens.PostScreen
import com.jalrelin.faction.ui.screens.ProfileLabelsSettings
import com.jalrelin.faction.ui.screens.ProfileScreen
import com.jalrelin.faction.ui.screens.SettingsScreen
import kotlinx.coroutines.launch

@Composable
fun FactionApp() {
    val context = LocalContext.current
    val view = LocalView.current
    // Page index equals enum ordinal, which later comparisons like currentPage == HOME.ordinal and
    // scrollToPage(CITY.ordinal) depend on.
    val pages = FactionMenu.entries
    val pagerState = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    // Runs after every successful composition, so the status bar icon style follows the current
    // page: light-status-bar mode is set on every page except HOME and POST. If view.context is
    // not itself an Activity, the cast yields null and nothing is changed.
    SideEffect {
        val activity = view.context as? Activity ?: return@SideEffect
        WindowCompat.getInsetsController(activity.window, view).isAppearanceLightStatusBars = pagerState.currentPage != FactionMenu.HOME.ordinal && pagerState.currentPage != FactionMenu.POST.ordinal
    }
    // Variables built with remember start over when the activity is recreated, while the
    // rememberSaveable ones (search flag, query, homePaused, selectedCity) are restored.
    var openProfile by remember { mutableStateOf<String?>(null) }
    var settingsDetail by remember { mutableStateOf<String?>(null) }
    var openPeopleSearch by rememberSaveable { mutableStateOf(false) }
    var peopleSearchQuery by rememberSaveable { mutableStateOf("") }
    var homePaused by rememberSaveable { mutableStateOf(false) }
    var openBusiness by remember { mutableStateOf<String?>(null) }
    var selectedCity by rememberSaveable { mutableStateOf("") }
    var pendingCityAfterProfile by remember { mutableStateOf<String?>(null) }
    var badgeOffer by remember { mutableStateOf<Int?>(null) }
    // Keyed on Unit, so it runs once each time FactionApp enters composition.
    LaunchedEffect(Unit) { FactionApi.refresh(context) }
    // Whenever the sharedText value read here changes to non-null, the "Transactions" settings
    // detail is opened.
    LaunchedEffect(LiveFactionData.sharedText) { if (LiveFactionData.sharedText != null) settingsDetail = "Transactions" }
    // Only fills an empty selection, so a city the user already picked is never replaced by the
    // member's own city.
    LaunchedEffect(LiveFactionData.memberCity) { if (selectedCity.isBlank() && LiveFactionData.memberCity.isNotBlank()) selectedCity = LiveFactionData.memberCity }
    // A city picked on a profile is opened in the city tab once the profile is closed.
    LaunchedEffect(openProfile, pendingCityAfterProfile) {
        // Example: the profile's city callback sets pendingCityAfterProfile = "X" and openProfile
        // = null together. On the next run the effect sets selectedCity = "X" and jumps to the
        // CITY page.
        if (openProfile == null && pendingCityAfterProfile != null) {
            selectedCity = pendingCityAfterProfile.orEmpty()
            pagerState.scrollToPage(FactionMenu.CITY.ordinal)
            // Clearing the pending value stops a later change to openProfile from repeating the
            // jump.
            pendingCityAfterProfile = null
        }
    }
    LaunchedEffect(selectedCity) {
        // A blank city empties the member list instead of requesting one. A key change cancels the
        // previous effect coroutine before the new city is handled.
        if (selectedCity.isBlank()) LiveFactionData.cityMembers.clear() else FactionApi.leaderboard(context, selectedCity)
    }
    // Badge offer has the highest precedence. Because settingsDetail stays "Badges" while the
    // offer shows, dismissing the offer returns to the badges settings.
    badgeOffer?.let { id ->
        BadgeOfferScreen(LiveFactionData.selfMemberId, id) { badgeOffer = null }
        return
    }
    // Titles without a dedicated screen, such as "Transactions" or "Profile & account", fall
    // through to the generic FactionSettingDetail.
    settingsDetail?.let { detail ->
        when (detail) {
            "Profile labels" -> ProfileLabelsSettings { settingsDetail = null }
            "Financial accounts" -> FinancialAccountsScreen { settingsDetail = null }
            "Confirmed agreements" -> IntentionEngagementsScreen { settingsDetail = null }
            "Badges" -> IntentionBadgesSettings({ settingsDetail = null }, { id: Int -> badgeOffer = id })
            else -> FactionSettingDetail(detail) { settingsDetail = null }
        }
        return
    }
    // The city callback also closes people search, so the pager with the CITY page is what appears
    // next. The last callback swaps the profile for the "Profile & account" detail.
    openProfile?.let { profile ->
        ProfileScreen(
            Modifier.fillMaxSize(), profile,
            { openProfile = null },
            { cityName -> pendingCityAfterProfile = cityName; openProfile = null; openPeopleSearch = false },
            { openProfile = null; settingsDetail = "Profile & account" })
        return
    }
    // Opening a profile from search leaves openProfile set on top while openPeopleSearch stays
    // true, so closing the profile returns to the search with its query. Closing the search clears
    // the query.
    if (openPeopleSearch) {
        PeopleSearchScreen(
            { openPeopleSearch = false; peopleSearchQuery = "" },
            { profile -> openProfile = profile },
            peopleSearchQuery,
            { peopleSearchQuery = it })
        return
    }
    // Lowest-precedence screen; it shows only when no other screen variable is set.
    openBusiness?.let { name ->
        BusinessScreen(name, Modifier.fillMaxSize()) { openBusiness = null }
        return
    }
    Box(Modifier.fillMaxSize()) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(0.dp),
            pageSize = PageSize.Fill,
            pageSpacing = 0.dp) { page ->
            val contentModifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = 62.dp)
            val screenModifier = contentModifier.statusBarsPadding()
            when (pages[page]) {
                // The boolean tells HomeScreen whether its page is the current one. homePaused and
                // its reset lambda let the bottom bar and the screen share the paused state.
                FactionMenu.HOME -> HomeScreen(
                    contentModifier,
                    { openProfile = it },
                    { openBusiness = it },
                    { scope.launch { pagerState.animateScrollToPage(FactionMenu.POST.ordinal) } },
                    pagerState.currentPage == FactionMenu.HOME.ordinal,
                    homePaused,
                    { homePaused = false })
                // Opening search from the city page always starts with an empty query.
                FactionMenu.CITY -> CityScreen(
                    screenModifier,
                    selectedCity,
                    { selectedCity = it },
                    { openProfile = it },
                    { peopleSearchQuery = ""; openPeopleSearch = true })
                FactionMenu.POST -> PostScreen(screenModifier)
                FactionMenu.ASSETS -> AssetsScreen(
                    screenModifier,
                    { openProfile = LiveFactionData.memberName.ifBlank { "Your profile" } },
                    { settingsDetail = "Transactions" },
                    { settingsDetail = "Financial accounts" })
                FactionMenu.SETTINGS -> SettingsScreen(
                    screenModifier,
                    { openProfile = LiveFactionData.memberName.ifBlank { "Your profile" } },
                    { settingsDetail = it })
            }
        }

        // The bar switches to a dark palette only while the HOME page is current.
        val homeActive = pages[pagerState.currentPage] == FactionMenu.HOME
        val navBackground = if (homeActive) Color(0xFF07090D) else Color.White
        val navSelected = if (homeActive) Color.White else Color(0xFF172136)
        val navMuted = if (homeActive) Color(0xFF9DA5B7) else Color(0xFF8F98A9)
        // Declared after the pager inside the Box, so it draws on top of the pages, at the same
        // 62.dp height the pages reserve.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(62.dp)
                .background(navBackground),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // Each menu entry gets an equal-width cell, in enum order.
            pages.forEachIndexed { index, item ->
                val selected = pagerState.currentPage == index
                val icon = when (item) {
                    FactionMenu.HOME -> Icons.Outlined.Home
                    FactionMenu.CITY -> Icons.Outlined.LocationOn
                    FactionMenu.POST -> Icons.Outlined.AddCircleOutline
                    FactionMenu.ASSETS -> Icons.Outlined.AccountBalanceWallet
                    FactionMenu.SETTINGS -> Icons.Outlined.Settings
                }
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable {
                            // Tapping HOME while HOME is already current toggles homePaused
                            // instead of scrolling. From CITY, the same tap animates back to page
                            // 0 and leaves homePaused as it was.
                            if (item == FactionMenu.HOME && pagerState.currentPage == FactionMenu.HOME.ordinal) {
                                homePaused = !homePaused
                            } else scope.launch { pagerState.animateScrollToPage(index) }
                        },
                    contentAlignment = Alignment.Center) {
                    Icon(
                        icon,
                        item.label,
                        modifier = Modifier.size(if (item == FactionMenu.POST) 28.dp else 25.dp),
                        tint = if (selected) navSelected else navMuted
                    )
                    // A small rounded bar under the icon marks the current page, in the selected
                    // colour.
                    if (selected) Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 5.dp).size(width = 17.dp, height = 2.dp).background(navSelected, RoundedCornerShape(1.dp)))
                }
            }
        }
    }
}
