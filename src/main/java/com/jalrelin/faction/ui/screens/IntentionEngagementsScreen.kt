/*
 * Lists the accepted offers this member takes part in, loaded once when the screen enters
 * composition. Each JSON object the server returns goes into a state list, and
 * EngagementItemContent draws each one as a card. One expanded set, shared by all cards, records
 * which of them show their agreed terms. The loading, empty and error states are items in the same
 * lazy list.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.data.FactionApi
import org.json.JSONObject

/** Confirmed agreements: the accepted offers this member is part of, as cards. */
@Composable
fun IntentionEngagementsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val engagements = remember { mutableStateListOf<JSONObject>() }
    // Holds the ids of expanded cards. It is shared by all cards and reset when the screen leaves
    // composition.
    val expanded = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so this loads once. Nothing here reloads the list while the screen stays
    // shown.
    LaunchedEffect(Unit) {
        runCatching { FactionApi.intentionEngagements(context) }
            .onSuccess { json ->
                val list = json.optJSONArray("engagements")
                engagements.clear()
                // A missing "engagements" array gives zero passes, and entries that are not
                // objects are skipped.
                for (i in 0 until (list?.length() ?: 0)) list?.optJSONObject(i)?.let { engagements.add(it) }
            }
            .onFailure { error.value = it.message ?: "Unable to load confirmed offers" }
        // Cleared after both outcomes, so the empty item can appear after a failure as well as
        // after an empty reply.
        loading.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6FA))
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(57.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = OfferInk) }
            Text("Confirmed agreements", color = OfferInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (loading.value) item { Text("Loading…", modifier = Modifier.padding(14.dp), color = OfferGray) }
            // Shown both when the server returns no engagements and when the load failed.
            // EngagementsEmptyMessage receives the error state to tell these apart.
            if (!loading.value && engagements.isEmpty()) item { with(EngagementsEmptyMessage(error)) { Content() } }
            // Each card gets the whole list and the shared expanded state, and reads its own entry
            // by index.
            items(engagements.size) { index -> EngagementItemContent(engagements, expanded)(this, index) }
        }
    }
}
