/*
 * Shows a searchable list of people and asks FactionApi for pages of results as the query changes
 * and as the user scrolls. The typed query lives in saveable local state. Each change to it
 * restarts a delayed request for offset 0. A second effect asks for the next offset once the last
 * visible row is within seven rows of the end of the list. Rows are always read from
 * LiveFactionData.directoryPeople and never from a value returned by searchPeople. The same list
 * decides between the empty message and the LazyColumn. Tapping a row passes a string built from
 * the person's id and name to onOpenProfile.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.data.humanProfileSubtitle
import com.jalrelin.faction.data.searchPeople
import kotlinx.coroutines.delay

@Composable
fun PeopleSearchScreen(onBack: () -> Unit, onOpenProfile: (String) -> Unit, initialQuery: String = "", onSearchChanged: (String) -> Unit = {}) {
    val context = LocalContext.current
    // rememberSaveable keeps the query across configuration changes, and initialQuery only seeds
    // it the first time. A different initialQuery passed on a later recomposition is ignored.
    var search by rememberSaveable { mutableStateOf(initialQuery) }
    val people = LiveFactionData.directoryPeople
    val listState = rememberLazyListState()
    // Debounce typing; an empty query loads at once
    LaunchedEffect(search) {
        // Because the effect is keyed on search, each keystroke cancels the coroutine still
        // waiting here. For example, typing "ann" quickly sends only one request, for "ann", 280
        // ms after the last key.
        delay(if (search.isEmpty()) 0 else 280)
        // A new query always starts from offset 0. The paging effect below then continues from
        // directoryNextOffset.
        FactionApi.searchPeople(0, search, context)
    }
    // derivedStateOf reruns on scroll and layout changes, but it notifies readers only when the
    // boolean flips. Scrolling therefore does not restart the paging effect on every frame.
    val nearEnd by remember {
        derivedStateOf {
            // With 20 people, the check is true once index 13 is visible, because 13 >= 20 - 7.
            // With no visible items, last is -1, and an empty list gives -1 >= -7, which is also
            // true.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= people.size - 7
        }
    }
    // Load the next page when the list nears its end
    LaunchedEffect(nearEnd, people.size, LiveFactionData.directoryHasMore, LiveFactionData.directoryLoading, search) {
        // isNotEmpty stops the empty-list case from requesting a page. The loading check stops
        // repeat requests for the same offset. people.size is a key so that a page which still
        // leaves the end in view triggers the next one. A newly typed query waits for its own
        // first page: the list and its offset still belong to the last query.
        if (nearEnd && people.isNotEmpty() && LiveFactionData.directoryHasMore && !LiveFactionData.directoryLoading && LiveFactionData.directoryQuery == search) FactionApi.searchPeople(LiveFactionData.directoryNextOffset, search, context)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6FA))
            .statusBarsPadding()
    ) {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) {
                Icon(
                    Icons.Default.ArrowBack,
                    "Back"
                )
            }
            Text("Search", color = Color(0xFF141D31), fontSize = 25.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        }
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            OutlinedTextField(
                search,
                {
                    // take(90) caps the query at 90 characters, so a longer paste is cut before it
                    // reaches state. onSearchChanged receives the capped text, not the raw input.
                    search = it.take(90)
                    onSearchChanged(search)
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Names, occupations, studies or neighborhoods") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                shape = RoundedCornerShape(15.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White,
                    unfocusedContainerColor = Color.White,
                    focusedBorderColor = Color(0xFF8A90D2),
                    unfocusedBorderColor = Color.Transparent
                )
            )
            Spacer(Modifier.height(14.dp))
        }
        // The empty message shows only when no load is in flight. While the first page of a query
        // is loading with no rows, the else branch renders an empty LazyColumn instead.
        if (people.isEmpty() && !LiveFactionData.directoryLoading) {
            Column(modifier = Modifier
                .fillMaxSize()
                .padding(26.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Outlined.PeopleOutline, null, Modifier.size(40.dp), tint = Color(0xFF6874A2))
                Spacer(Modifier.height(14.dp))
                Text("No matching people", color = Color(0xFF1A2440), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Profiles appear here as their public information is added.",
                    color = Color(0xFF7D8797),
                    fontSize = 12.sp
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(start = 15.dp, end = 15.dp, bottom = 22.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // Keying rows by id keeps each row tied to its person when pages are appended.
                // LazyColumn throws if two people share an id, so ids must be unique across all
                // loaded pages.
                items(people, key = { it.id }) { p ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White)
                            .clickable { onOpenProfile("member:${p.id}:${p.name}") }
                            .padding(12.dp), verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A blank avatarUrl (empty or whitespace) shows the first character of the
                        // name on a grey circle, and an empty name leaves the circle without text.
                        // Otherwise the image is cropped to fill the same 54 dp circle, and the
                        // same background shows while it loads.
                        if (p.avatarUrl.isBlank()) Box(modifier = Modifier
                            .size(54.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFECEEF5)), contentAlignment = Alignment.Center) { Text(p.name.take(1), color = Color(0xFF576280), fontWeight = FontWeight.Bold) } else AsyncImage(p.avatarUrl, p.name, modifier = Modifier
                            .size(54.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFECEEF5)), contentScale = ContentScale.Crop)
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(p.name, color = Color(0xFF151E33), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The subtitle is built from age, occupation and city. When it is
                            // blank, the text and its spacer are both skipped, so a row with only
                            // a name has no gap below it.
                            val sub = humanProfileSubtitle(p.age, p.occupation, p.city)
                            if (sub.isNotBlank()) {
                                Spacer(Modifier.height(5.dp))
                                // The subtitle is allowed two lines where the name gets one.
                                // Longer combinations end in an ellipsis rather than growing the
                                // row further.
                                Text(sub, color = Color(0xFF79859A), fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }
    }
}
