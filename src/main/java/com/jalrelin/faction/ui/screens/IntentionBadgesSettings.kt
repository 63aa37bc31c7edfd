/*
 * A badge settings screen loads the badge catalog and the user's chosen badge ids from FactionApi,
 * lets the user filter the catalog by name or category, and saves the chosen ids. All shared state
 * is remembered snapshot state inside IntentionBadgesSettings: catalog, selected ids, loading,
 * saving, error and saved flags, the search query and a retry counter. That state is handed to the
 * list, row and save helpers, so any change they make redraws the screen. Loading runs in an
 * effect keyed on the retry counter. openOffer fills a free slot, saves the whole selection, and
 * calls the open callback only after the save succeeds.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.IntentionBadge
import com.jalrelin.faction.data.saveIntentionBadges
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ink, blue and muted are internal so other code in the module can share them, while the canvas
 * colour stays private to this file.
 */
internal val BadgeInk = Color(0xFF182238)
internal val BadgeBlue = Color(0xFF5864B8)
internal val BadgeMuted = Color(0xFF7A8699)
private val BadgeCanvas = Color(0xFFF5F6FA)

@Composable
fun IntentionBadgesSettings(
    onBack: () -> Unit,
    onOpenBadge: (badgeId: Int) -> Unit = {}
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // includes saves started by the button and by openOffer.
    val scope = rememberCoroutineScope()
    // Snapshot lists make the clear and addAll calls in the load effect recompose every reader,
    // including the slot bars, the statement card and the filtered list.
    val catalog = remember { mutableStateListOf<IntentionBadge>() }
    // Holds badge ids in slot order; a badge's slot number is its position in this list plus one.
    val selected = remember { mutableStateListOf<Int>() }
    val loading = remember { mutableStateOf(true) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saved = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    // Only bumped by the Retry button; its value matters solely as the effect key.
    val retry = remember { mutableIntStateOf(0) }

    // Runs once with key 0 on first composition, then again each time retry changes, showing the
    // spinner and clearing any old message before the request.
    LaunchedEffect(retry.intValue) {
        loading.value = true
        error.value = null
        // Any thrown exception becomes the shown message; on failure the previous catalog and
        // selection stay as they were, so a failed first load leaves both empty.
        runCatching { FactionApi.intentionBadges(context) }
            .onSuccess { payload ->
                catalog.clear()
                catalog.addAll(payload.catalog)
                // The server's ids replace the local selection, so unsaved choices are dropped on
                // each reload.
                selected.clear()
                selected.addAll(payload.selectedIds)
            }
            .onFailure { error.value = it.message ?: "Unable to load badges" }
        // Cleared after success and failure alike, which lets the empty, no-match or badge rows
        // replace the spinner.
        loading.value = false
    }

    // Recomputed on every recomposition; a blank or all-space query keeps every badge, and for
    // example the query "art" keeps a badge named "Smart" or one whose category is "Arts",
    // ignoring case.
    val visibleCatalog = catalog.filter { badge ->
        query.value.isBlank() ||
            badge.name.contains(query.value, ignoreCase = true) ||
            badge.category.contains(query.value, ignoreCase = true)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BadgeCanvas)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(57.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                BackIcon()
            }
            Text("Badges", color = BadgeInk, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
        }

        // The weight gives the list all height left over, so the error text, saved text and button
        // stay pinned below it.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White,
                        shadowElevation = 1.dp
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Text("BADGE SLOTS", color = BadgeMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.8.sp)
                            Row(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The number of filled bars equals the selection size, e.g. two
                                // selected ids fill the first two bars and leave the third grey;
                                // more than three ids still fill only three.
                                repeat(3) { index ->
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(6.dp)
                                            .clip(RoundedCornerShape(99.dp))
                                            .background(if (index < selected.size) BadgeInk else Color(0xFFD9DCE7))
                                    )
                                }
                            }
                            Text("You can show up to 3 badges on your profile.", modifier = Modifier.padding(top = 10.dp), color = BadgeMuted, fontSize = 12.sp)
                            Text("Only badges you have joined appear here. Completing any offer earns its badge.", modifier = Modifier.padding(top = 4.dp), color = BadgeMuted, fontSize = 12.sp)
                        }
                    }

                    Surface(shape = RoundedCornerShape(12.dp), color = Color.White, shadowElevation = 1.dp) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Text("YOUR STATEMENT", color = BadgeMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.8.sp)
                            if (selected.isEmpty()) {
                                Text("Your badges are your statement. You can choose 3 badges for your profile. You can always change these later.", modifier = Modifier.padding(top = 10.dp), color = BadgeMuted, fontSize = 13.sp, lineHeight = 17.sp)
                            } else {
                                Column(modifier = Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // An id with no matching catalog badge is skipped but still
                                    // uses up its index, so ids [4, 9, 7] with 9 missing show Slot
                                    // #1 and Slot #3.
                                    selected.forEachIndexed { index, id ->
                                        val badge = catalog.firstOrNull { it.id == id } ?: return@forEachIndexed
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                                            modifier = Modifier.fillMaxWidth().background(BadgeCanvas, RoundedCornerShape(10.dp)).padding(8.dp)
                                        ) {
                                            IntentionBadgeImage(badge, Modifier.size(34.dp))
                                            Text("Slot #${index + 1}  ${badge.name}", color = BadgeInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // BadgesSettingsContent receives the same selection, catalog and status state objects
            // as the rest of the screen, and the value it returns is invoked in place inside this
            // item.
            item { BadgesSettingsContent(selected, catalog, scope, context, onOpenBadge, error, saving, saved)() }

            item {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text("Search badges", color = BadgeMuted, fontSize = 14.sp) }
                )
            }

            // These three rows never appear together: the spinner while loading, the retry row
            // once loaded with an empty catalog, and the no-match text only when a loaded,
            // non-empty catalog is filtered down to nothing.
            if (loading.value) item { LoadingRow() }
            if (!loading.value && catalog.isEmpty()) item { EmptyRow(error = error.value, onRetry = { retry.intValue++ }) }
            if (!loading.value && visibleCatalog.isEmpty() && catalog.isNotEmpty()) item {
                Text("No badges matched your search.", modifier = Modifier.fillMaxWidth().padding(22.dp), color = BadgeMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
            }

            // One item per filtered badge, with the key built from each badge's id; the row's open
            // callback forwards that id to onOpenBadge.
            items(visibleCatalog.size, key = BadgeItemKey({ it.id }, visibleCatalog), contentType = BadgeItemContentType(BadgeItemNullKey, visibleCatalog)) { index ->
                BadgeItemContent(visibleCatalog, selected, scope, context, { onOpenBadge(it.id) }, error, saving, saved)(this, index)
            }
        }

        // Load and save failures both land here, so a failed load with an empty catalog shows its
        // message both in the empty row and below the list.
        error.value?.let {
            Text(it, modifier = Modifier.fillMaxWidth().padding(horizontal = 19.dp, vertical = 4.dp), color = Color(0xFFB42336), fontSize = 12.sp)
        }
        if (saved.value) {
            Text("Badges saved", modifier = Modifier.padding(horizontal = 20.dp, vertical = 5.dp), color = Color(0xFF28734D), fontSize = 12.sp)
        }

        // The flags are reset before the coroutine starts, so the button disables at once and
        // earlier messages disappear while the save is in flight.
        Button(
            onClick = {
                saving.value = true
                error.value = null
                saved.value = false
                scope.launch { BadgeSaveAction(context, selected, saved, error, saving).save() }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).height(50.dp),
            enabled = !loading.value && !saving.value && catalog.isNotEmpty(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BadgeInk)
        ) {
            Text(if (saving.value) "Saving…" else "Save badges", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun BackIcon() {
    Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = BadgeInk)
}

// Badges carry no picture, so the image is the badge's first letter on a tile.
@Composable
private fun IntentionBadgeImage(badge: IntentionBadge, modifier: Modifier) {
    // Clipping before the background keeps the coloured tile rounded.
    Box(modifier.clip(RoundedCornerShape(9.dp)).background(BadgeBlue), contentAlignment = Alignment.Center) {
        // An empty name gives an empty string from take(1), so the tile shows no letter.
        Text(badge.name.take(1).uppercase(), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun LoadingRow() {
    Row(Modifier.fillMaxWidth().padding(22.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(20.dp), color = BadgeBlue, strokeWidth = 2.dp)
        Text("Loading badges…", modifier = Modifier.padding(start = 10.dp), color = BadgeMuted, fontSize = 14.sp)
    }
}

// A failed load shows its message instead of the empty text; either way Retry reloads.
@Composable
private fun EmptyRow(error: String?, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A null error falls back to the plain empty text.
        Text(error ?: "No badges available yet.", color = BadgeMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
        TextButton(onClick = onRetry) { Text("Retry", color = BadgeBlue, fontWeight = FontWeight.SemiBold) }
    }
}

// Adds the badge to the selection when a slot is free, saves the selection, then opens the badge.
internal fun openOffer(
    selected: SnapshotStateList<Int>,
    scope: CoroutineScope,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
    context: Context,
    onOpenBadge: (badgeId: Int) -> Unit,
    badgeId: Int
) {
    // An id already held skips the limit check, so opening a held badge with all three slots full
    // still saves and opens it.
    if (!selected.contains(badgeId)) {
        if (selected.size >= 3) {
            // Returning here skips the save, so onOpenBadge is not called and the selection stays
            // unchanged.
            error.value = "Remove one of your current badges first"
            return
        }
        selected.add(badgeId)
    }

    saving.value = true
    error.value = null
    // A copy is sent, so changes to the selection while the request runs do not alter what is
    // saved.
    val ids = selected.toList()
    scope.launch {
        runCatching { FactionApi.saveIntentionBadges(ids, context) }
            .onSuccess { onOpenBadge(badgeId) }
            .onFailure { error.value = it.message ?: "Unable to save badge" }
        // Cleared after either outcome; on success onOpenBadge has already run, and on failure the
        // newly added id stays in the local selection.
        saving.value = false
    }
}
