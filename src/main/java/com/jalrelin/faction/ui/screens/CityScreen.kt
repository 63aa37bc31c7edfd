/*
 * Draws the city leaderboard screen: a header with a city selector pill and a menu button, then
 * either an empty-state card or the ranked member list from LiveFactionData.cityMembers. The
 * chosen city is not stored here; CityScreen receives it as selectedCity and reports picks through
 * onCityChange. The only local state is whether the picker dialog is open. CityPicker merges
 * cities from LiveFactionData with results from cityPickerResults, which runs off the main thread
 * once the query settles. RankHeader and RankRow share fixed column widths so the header labels
 * sit above the matching row cells.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.jalrelin.faction.data.CityMember
import com.jalrelin.faction.data.LiveFactionData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Stateless about the city itself: a pick only reaches the caller through onCityChange, and the
 * pill and empty-state text change only once the caller passes the new value back as selectedCity.
 */
@Composable
fun CityScreen(
    modifier: Modifier = Modifier,
    selectedCity: String = "",
    onCityChange: (String) -> Unit = {},
    onMemberOpen: (String) -> Unit = {},
    onMenuClick: () -> Unit = {},
) {
    // rememberSaveable keeps the picker open across configuration changes such as rotation, unlike
    // the picker's own query, which uses plain remember and resets.
    var showCityPicker by rememberSaveable { mutableStateOf(false) }
    val cityMembers = LiveFactionData.cityMembers

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6FA)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 21.dp, top = 18.dp, end = 21.dp, bottom = 16.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "City",
                    color = Color(0xFF151C30),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) makes the pill take all width left after the title, the two spacers
                // and the menu button, so a long city name ellipsizes instead of pushing the menu
                // off screen.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(37.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White)
                        .clickable { showCityPicker = true }
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank selection, including the default empty string, shows a placeholder
                    // rather than an empty pill.
                    val shown = selectedCity.ifBlank { "Select city" }
                    Text(
                        text = shown,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF28324A),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(modifier = Modifier.width(3.dp))
                    Icon(
                        imageVector = Icons.Outlined.KeyboardArrowDown,
                        contentDescription = "Choose city",
                        modifier = Modifier.size(17.dp),
                        tint = Color(0xFF68748A),
                    )
                }
                Spacer(modifier = Modifier.width(9.dp))
                Surface(
                    shape = RoundedCornerShape(11.dp),
                    color = Color.White,
                ) {
                    IconButton(onClick = onMenuClick) {
                        Icon(
                            imageVector = Icons.Outlined.Menu,
                            contentDescription = "Open menu",
                            tint = Color(0xFF151C30),
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
        }

        // The empty card covers two cases told apart by selectedCity: no city chosen yet, or a
        // city chosen with no members listed.
        if (cityMembers.isEmpty()) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                color = Color.White,
                shape = RoundedCornerShape(21.dp),
            ) {
                Column(modifier = Modifier.padding(horizontal = 23.dp, vertical = 27.dp)) {
                    Box(
                        modifier = Modifier
                            .size(47.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xFFF0F1F9)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Search,
                            contentDescription = null,
                            modifier = Modifier.size(23.dp),
                            tint = Color(0xFF6269D8),
                        )
                    }
                    Spacer(modifier = Modifier.height(18.dp))
                    Text(
                        text = if (selectedCity.isBlank()) "Find your city" else "No ranking data yet",
                        color = Color(0xFF151C30),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(9.dp))
                    Text(
                        text = if (selectedCity.isBlank()) {
                            "Choose a city to view its financial standings."
                        } else {
                            "Members appear here once qualifying purchases are verified. Unverified transactions do not count."
                        },
                        color = Color(0xFF838C9D),
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // Opens the same picker as the header pill, so the empty state offers a second
                    // way in to the same flow.
                    Surface(
                        modifier = Modifier.clickable { showCityPicker = true },
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF1A2236),
                    ) {
                        Text(
                            text = "Choose city",
                            modifier = Modifier.padding(horizontal = 26.dp, vertical = 13.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        } else {
        Surface(
            modifier = Modifier
                .padding(horizontal = 15.dp)
                .fillMaxWidth(),
            color = Color.White,
            shape = RoundedCornerShape(17.dp),
        ) {
            CityScreenRanksContent(ranks = cityMembers, onOpenProfile = onMemberOpen)
        }
        }
    }

    // The dialog is declared outside the Column, so it overlays the screen without taking part in
    // its layout; onSelect reports the city first and then closes the picker.
    if (showCityPicker) {
        CityPicker(
            selectedCity = selectedCity,
            onDismiss = { showCityPicker = false },
            onSelect = {
                onCityChange(it)
                showCityPicker = false
            },
        )
    }
}

/**
 * Combines the loaded city list, filtered on each keystroke, with slower search results that
 * arrive after a pause in typing, and shows the current selection pinned at the top.
 */
@Composable
private fun CityPicker(
    selectedCity: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    var worldwideResults by remember { mutableStateOf(emptyList<String>()) }
    var searching by remember { mutableStateOf(false) }

    // Keyed on query, so each edit cancels the running block and starts a new one; a cancelled
    // block never reaches its assignment, so only the latest settled term fills worldwideResults.
    LaunchedEffect(query) {
        val term = query.trim()
        // Clearing first stops results for an earlier term from showing beside matches for the new
        // one while the delay runs.
        worldwideResults = emptyList()
        // Terms shorter than two characters after trimming skip the search, e.g. " p " trims to
        // "p" and never reaches cityPickerResults.
        if (term.length < 2) {
            searching = false
            return@LaunchedEffect
        }
        // Debounce typing before searching beyond the loaded cities.
        delay(350)
        searching = true
        // The search runs on Dispatchers.IO, and its result is assigned back in the effect's own
        // coroutine scope.
        worldwideResults = withContext(Dispatchers.IO) {
            cityPickerResults(context, term)
        }
        searching = false
    }

    val cities = LiveFactionData.cities.toList()
    // Matching is a case-insensitive substring test on the trimmed query, so "lyo" or "LYO" both
    // match "Lyon"; a blank query keeps the whole loaded list.
    val loadedMatches = remember(query, cities) {
        val term = query.trim()
        if (term.isBlank()) cities else cities.filter { it.contains(term, ignoreCase = true) }
    }
    // Search results are only merged when there is a query, and distinct() is case-sensitive, e.g.
    // loaded ["Paris"] plus found ["Paris", "Parma"] gives ["Paris", "Parma"].
    val matches = if (query.isBlank()) {
        loadedMatches
    } else {
        (loadedMatches + worldwideResults).distinct()
    }
    // The selected city goes first, followed by the other matches.
    val ordered = (listOf(selectedCity).filter { it.isNotBlank() } +
        matches.filter { !it.equals(selectedCity, ignoreCase = true) }).distinct()

    Dialog(onDismissRequest = onDismiss) {
        // The fixed 460dp height keeps the dialog from resizing as results arrive; the list below
        // takes whatever height the title and search field leave.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(460.dp),
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = "Select city",
                    color = Color(0xFF151C30),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    leadingIcon = {
                        Icon(Icons.Outlined.Search, contentDescription = null)
                    },
                    label = { Text("Search city") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                )
                Spacer(modifier = Modifier.height(12.dp))
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // Rows have no explicit key, so they are tracked by position as the list is
                    // reordered.
                    items(ordered) { city ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(city) }
                                .padding(vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.LocationOn,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color(0xFF68748A),
                            )
                            Spacer(modifier = Modifier.width(9.dp))
                            Text(
                                text = city,
                                modifier = Modifier.weight(1f),
                                color = Color(0xFF151C30),
                                fontSize = 13.sp,
                                fontWeight = if (city.equals(selectedCity, ignoreCase = true)) FontWeight.SemiBold else FontWeight.Normal,
                            )
                            // Selection is compared ignoring case, matching the pinning rule
                            // above, so the pinned entry always gets the check mark and bold text.
                            if (city.equals(selectedCity, ignoreCase = true)) {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(17.dp),
                                    tint = Color(0xFF6269D8),
                                )
                            }
                        }
                    }
                    // The progress line is appended after the current matches, so loaded cities
                    // stay tappable while the slower search runs.
                    if (searching) {
                        item {
                            Text(
                                text = "Searching more cities…",
                                modifier = Modifier.padding(vertical = 12.dp),
                                color = Color(0xFF68748A),
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Column labels for RankRow; each width must match the cell below it, e.g. the 39dp spacer equals
 * RankRow's 32dp avatar plus its 7dp gap.
 */
@Composable
internal fun RankHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF8F9FB))
            .padding(start = 7.dp, top = 10.dp, end = 7.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Rank", modifier = Modifier.width(24.dp), color = Color(0xFF7F8899), fontSize = 9.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.width(39.dp))
        Text("Name", modifier = Modifier.weight(1f), color = Color(0xFF7F8899), fontSize = 9.sp, fontWeight = FontWeight.Medium)
        // Spent, Increase and Change use the same 59, 38 and 43dp widths and end alignment as the
        // row values, so the numbers line up under their labels.
        Text("Spent", modifier = Modifier.width(59.dp), color = Color(0xFF7F8899), fontSize = 9.sp, textAlign = TextAlign.End)
        Text("Increase", modifier = Modifier.width(38.dp), color = Color(0xFF7F8899), fontSize = 9.sp, textAlign = TextAlign.End)
        Text("Change", modifier = Modifier.width(43.dp), color = Color(0xFF7F8899), fontSize = 9.sp, textAlign = TextAlign.End)
    }
}

/**
 * One tappable leaderboard line; the tap reports member.name to onOpen, so the name is the value
 * the caller receives to pick the profile.
 */
@Composable
internal fun RankRow(member: CityMember, onOpen: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen(member.name) }
            .padding(start = 7.dp, top = 12.dp, end = 7.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = member.rank.toString(),
            modifier = Modifier.width(24.dp),
            color = Color(0xFF1D2537),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Without an avatar URL, a circle of the same 32dp size shows the name's first letter
        // uppercased; an empty name gives an empty circle, since take(1) of "" is "".
        if (member.avatarUrl.isNotBlank()) {
            AsyncImage(
                model = member.avatarUrl,
                contentDescription = member.name,
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFE8ECF6)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = member.name.take(1).uppercase(),
                    color = Color(0xFF4F5C80),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(modifier = Modifier.width(7.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets the name shrink and ellipsize when long but not
                // stretch when short, so the intention badge sits right after the name instead of
                // at the far edge.
                Text(
                    text = member.name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = Color(0xFF182033),
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A null or blank intention shows no badge and no spacer.
                member.intention?.takeIf { it.isNotBlank() }?.let { intention ->
                    Spacer(modifier = Modifier.width(5.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color(0xFFE8EAFB))
                            .padding(horizontal = 5.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = intention,
                            color = Color(0xFF4F58AA),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // The subtitle and its 4dp gap are left out when blank, so rows without one stay
            // centred on the name alone.
            if (member.subtitle.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = member.subtitle,
                    color = Color(0xFF758092),
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // spent is shown as given, with no formatting here, and clipped to one line in its 59dp
        // column.
        Text(
            text = member.spent,
            modifier = Modifier.width(59.dp),
            color = Color(0xFF1B2333),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
        // Positive values get an explicit plus, zero shows a dash, and negatives keep the minus
        // from their own text, e.g. 12 gives "+12%" in green and -5 gives "-5%" in red.
        Text(
            text = when {
                member.increase > 0 -> "+${member.increase}%"
                member.increase >= 0 -> "—"
                else -> "${member.increase}%"
            },
            modifier = Modifier.width(38.dp),
            color = when {
                member.increase > 0 -> Color(0xFF139B58)
                member.increase >= 0 -> Color(0xFF9298A4)
                else -> Color(0xFFD23A3A)
            },
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
        // Positive means the member moved up: 2 shows "↑2" in green, 0 shows a dash, and -3 is
        // negated to show "↓3" in red.
        Text(
            text = when {
                member.rankChange > 0 -> "↑${member.rankChange}"
                member.rankChange >= 0 -> "—"
                else -> "↓${-member.rankChange}"
            },
            modifier = Modifier.width(43.dp),
            color = when {
                member.rankChange > 0 -> Color(0xFF139B58)
                member.rankChange >= 0 -> Color(0xFF9298A4)
                else -> Color(0xFFD23A3A)
            },
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
    }
    // The divider is emitted after every row, including the last, so a list of rows carries its
    // own separators.
    Divider(color = Color(0xFFEEF0F4))
}
