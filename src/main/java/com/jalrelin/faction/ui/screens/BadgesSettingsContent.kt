/*
 * Shows the user's chosen badge ids as an ordered list they can rearrange, trim or open for
 * editing. The caller owns all the state: the chosen id list, the badge catalog and the error,
 * saving and saved flags. Each row finds its badge in the catalog by id. The arrow and minus
 * buttons change the shared chosen list in place and clear the saved flag. Tapping a row passes
 * the id, along with the scope, context and flags, to openOffer.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.data.IntentionBadge

/**
 * Holds no state of its own, so every reorder or removal is written straight into the caller's
 * chosen list, and Compose redraws from that.
 */
internal class BadgesSettingsContent(
    private val chosen: SnapshotStateList<Int>,
    private val catalog: SnapshotStateList<IntentionBadge>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val onOpenBadge: (Int) -> Unit,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
    private val saved: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text("Display order", color = BadgeInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // The count is shown against a fixed 3, but nothing in this class adds badges or
                // enforces that limit.
                Text("${chosen.size}/3", color = BadgeBlue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(5.dp))
            Text("Tap any badge to edit its offer. Use the arrows to change display order.", color = BadgeMuted, fontSize = 12.sp, lineHeight = 18.sp)
            if (chosen.isEmpty()) {
                Text("No badges selected", color = BadgeMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 18.dp, bottom = 8.dp))
            } else {
                Spacer(Modifier.height(12.dp))
                // The loop works on a copy, so swaps and removals made by the buttons never change
                // the list while it is being walked. Each row keeps the index it had when it was
                // drawn; for example, with [7, 4, 9], id 4 is drawn at index 1.
                chosen.toList().forEachIndexed { index, id ->
                    val badge = catalog.firstOrNull { it.id == id } ?: return@forEachIndexed
                    // A chosen id missing from the catalog draws no row but still uses up an
                    // index, so the numbers shown can skip, for example 1 then 3.
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { openOffer(chosen, scope, error, saving, context, onOpenBadge, id) }
                            .padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The badge shows the 1-based position, so index 0 appears as 1.
                        Text("${index + 1}", color = BadgeBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(Color(0xFFEEF0FA), RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 7.dp))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(badge.name, color = BadgeInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(badge.category, color = BadgeMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        IconButton(
                            onClick = {
                                if (index > 0) {
                                    // This swaps the badge with the one above it. With [7, 4, 9],
                                    // tapping up on index 1 gives [4, 7, 9]. Clearing saved marks
                                    // the new order as unsaved.
                                    val previousId = chosen[index - 1]
                                    chosen[index - 1] = id
                                    chosen[index] = previousId
                                    saved.value = false
                                }
                            },
                            enabled = index > 0,
                            modifier = Modifier.size(31.dp),
                        ) { Text("↑", fontWeight = FontWeight.Bold) }
                        IconButton(
                            onClick = {
                                if (index < chosen.lastIndex) {
                                    // This is the mirror of the up swap. With [7, 4, 9], tapping
                                    // down on index 1 gives [7, 9, 4]. The index check repeats the
                                    // enabled rule in case the list shrank before the tap.
                                    val nextId = chosen[index + 1]
                                    chosen[index + 1] = id
                                    chosen[index] = nextId
                                    saved.value = false
                                }
                            },
                            enabled = index < chosen.lastIndex,
                            modifier = Modifier.size(31.dp),
                        ) { Text("↓", fontWeight = FontWeight.Bold) }
                        // On a list of Int, remove(id) removes the first element equal to id, not
                        // the item at that position, so it works even when the row's index is out
                        // of date.
                        IconButton(
                            onClick = {
                                chosen.remove(id)
                                saved.value = false
                            },
                            modifier = Modifier.size(31.dp),
                        ) { Text("−", fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}
