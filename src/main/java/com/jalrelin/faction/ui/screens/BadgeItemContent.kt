/*
 * Renders one row of a lazy badge list: the badge's name and category on the left and an Add or
 * Remove label on the right. A tap on the row goes to OpenBadgeAction, which passes the row's
 * badge id, shared error and saving state, and a callback bound to this badge to openOffer. A tap
 * on the label goes to ToggleBadgeAction, which edits the shared chosen id list and clears saved.
 * The row reads chosen, a snapshot list, for both membership and size, so any add or remove
 * recomposes the rows, and the three-badge cap is re-checked each time.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalrelin.faction.data.IntentionBadge

import kotlinx.coroutines.CoroutineScope

internal class BadgeItemContent(
    private val items: List<IntentionBadge>,
    private val chosen: SnapshotStateList<Int>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onOpenBadge: (IntentionBadge) -> Unit,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val saved: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items; items[index] throws IndexOutOfBoundsException otherwise, so
        // the caller's item count has to match items.size.
        val badge = items[index]
        val active = chosen.contains(badge.id)
        // The action is rebuilt only when scope, context, onOpenBadge or badge change; chosen,
        // error and saving are not keys, so it keeps the instances captured when it was first
        // remembered.
        val openAction = remember(scope, context, onOpenBadge, badge) {
            OpenBadgeAction(badge, chosen, scope, error, saving, context, onOpenBadge)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(13.dp))
                .clickable(onClick = openAction)
                .padding(start = 14.dp, top = 11.dp, end = 8.dp, bottom = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    badge.name,
                    color = BadgeInk,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    badge.category,
                    color = BadgeMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Example: with chosen = [4, 9, 12], the row for badge 9 shows "Remove" in blue and
            // stays enabled, while the row for badge 7 shows "Add" in muted grey and is disabled.
            val buttonLabel = if (active) {
                "Remove"
            } else {
                "Add"
            }
            // Muted shows that the cap is reached, and appears only on inactive rows once three or
            // more ids are chosen.
            val labelColor = if (active) {
                BadgeBlue
            } else {
                if (chosen.size >= 3) {
                    BadgeMuted
                } else {
                    BadgeInk
                }
            }
            // An active row can always be removed; an inactive one can be added only while fewer
            // than three ids are chosen, which keeps the list at three at most through this
            // control.
            val canInteract = active || chosen.size < 3
            // active is a key because the action holds a fixed branch; after a toggle flips
            // membership, the next composition builds a new action for the opposite operation.
            val toggleAction = remember(active, badge) {
                ToggleBadgeAction(active, chosen, badge, saved)
            }
            Text(
                text = buttonLabel,
                modifier = Modifier
                    .clickable(
                        enabled = canInteract,
                        onClick = toggleAction,
                    )
                    .padding(horizontal = 13.dp, vertical = 9.dp),
                color = labelColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// Tapping a row goes through openOffer with the row's badge id.
private class OpenBadgeAction(
    private val badge: IntentionBadge,
    private val chosen: SnapshotStateList<Int>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val context: Context,
    private val onOpenBadge: (IntentionBadge) -> Unit,
) : () -> Unit {
    /**
     * onOpenBadge is wrapped in a lambda bound to this badge, so openOffer receives a callback
     * with no arguments, with the id passed separately.
     */
    override fun invoke() = openOffer(chosen, scope, error, saving, context, { onOpenBadge(badge) }, badge.id)
}

// Add or Remove for one row; the row only enables Add while fewer than three are chosen. Either
// change clears saved, as the selection now differs from what was last saved.
private class ToggleBadgeAction(
    private val active: Boolean,
    private val chosen: SnapshotStateList<Int>,
    private val badge: IntentionBadge,
    private val saved: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // active is the membership seen at composition. Remove drops the first matching id, and
        // Add appends one.
        if (active) chosen.remove(badge.id) else chosen.add(badge.id)
        saved.value = false
    }
}
