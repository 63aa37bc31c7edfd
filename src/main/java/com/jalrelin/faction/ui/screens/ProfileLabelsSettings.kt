/*
 * A settings screen for picking at most three profile labels from a fixed list and saving them.
 * The selection starts from LiveFactionData.memberLabels and is held in a snapshot list that
 * survives recomposition. Row taps and checkboxes both edit that list under the same limit of
 * three. Save sends a copy through FactionApi.saveProfileLabels in a coroutine tied to this
 * composition, calls onBack on success, and otherwise shows the failure message below the options.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.data.saveProfileLabels
import kotlinx.coroutines.launch

/** Profile labels picker — saves the selected labels via FactionApi. */
@Composable
fun ProfileLabelsSettings(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope   = rememberCoroutineScope()
    // Copied from memberLabels only once, when first composed. Because it is a state list, each
    // add or remove recomposes the rows that read it.
    val selected = remember { mutableStateListOf<String>().apply { addAll(LiveFactionData.memberLabels) } }
    // The order here is the display order. A label already in selected but absent here gets no
    // row, yet it stays in the list sent on save.
    val options = listOf("HIRE ME", "FOUNDING", "DATING", "HIRING", "OPEN TO WORK", "COLLABORATE", "SELLING", "BUYING", "INVESTING")
    // While true, the Save button is disabled, so a second tap cannot start an overlapping save.
    var saving by remember { mutableStateOf(false) }
    var error  by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6FA))
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color(0xFF18233B)) }
            Text("Profile labels", fontSize = 19.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF18233B))
        }
        // weight(1f) gives the scrolling options all height left over, which keeps the Save button
        // fixed at the bottom however many rows there are.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            Text(
                "Choose up to three labels to show next to your name.",
                fontSize = 12.sp, color = Color(0xFF818B9B),
                modifier = Modifier.padding(vertical = 8.dp)
            )
            options.forEach { label ->
                val sel = selected.contains(label)
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(if (sel) Color(0xFFE8EAF9) else Color.White, RoundedCornerShape(12.dp))
                        .clickable {
                            // With three labels chosen, tapping a fourth unselected row changes
                            // nothing. Tapping a selected row always removes it.
                            if (sel) selected.remove(label) else if (selected.size < 3) selected.add(label)
                        }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF27324B), modifier = Modifier.weight(1f))
                    // Uses the same limit as the row tap. Since checked follows sel, checking a
                    // fourth box leaves it unchecked.
                    Checkbox(checked = sel, onCheckedChange = {
                        if (it && selected.size < 3 && !sel) selected.add(label) else if (!it) selected.remove(label)
                    })
                }
            }
            // Cleared each time Save is pressed, so only the latest failure is shown.
            error?.let { Text(it, fontSize = 12.sp, color = Color(0xFFB82D33)) }
        }
        Button(
            onClick = {
                saving = true; error = null
                scope.launch {
                    // toList sends a snapshot, so edits made while the request runs do not change
                    // what is saved. Any exception thrown by the call lands in onFailure, and a
                    // null message falls back to a fixed text.
                    runCatching { FactionApi.saveProfileLabels(selected.toList(), context) }
                        .onSuccess { onBack() }
                        .onFailure { error = it.message ?: "Unable to save" }
                    // Runs after either outcome, which re-enables the button and restores its
                    // label.
                    saving = false
                }
            },
            enabled = !saving,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).height(49.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B2941))
        ) { Text(if (saving) "Saving…" else "Save labels", fontWeight = FontWeight.SemiBold) }
    }
}
