/*
 * Renders one confirmed engagement from a list of JSON records as a tappable card in a lazy list.
 * The class holds the records and a shared set of expanded ids. Invoke picks the record by index
 * and shows a header, details for its kind, and a preview. When the record's id is in the set, it
 * also lists every non-blank field of the offer snapshot and the acceptance object. Tapping the
 * card passes the id and the set to ToggleRecordExpanded.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The expanded set is read during composition, so replacing its value recomposes every card that
 * reads it.
 */
internal class EngagementItemContent(
    private val items: List<JSONObject>,
    private val expanded: MutableState<Set<Long>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val engagement = items[index]
        // A record with no id yields 0.
        val engagementId = engagement.optLong("id")
        Surface(modifier = Modifier.clickable(onClick = ToggleRecordExpanded(engagementId, expanded)), shape = RoundedCornerShape(17.dp), color = Color.White) {
            Column(modifier = Modifier.fillMaxWidth().padding(17.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text("${engagement.optString("kind").uppercase()} · ${engagement.optString("status").uppercase()}", color = Color(0xFF5965B6), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                Text(engagement.optString("title"), color = OfferInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text("${engagement.optString("owner_name")} + ${engagement.optString("accepter_name")}", color = OfferGray, fontSize = 12.sp)
                // Kind matching is exact and case-sensitive, even though the header shows the kind
                // uppercased.
                if (engagement.optString("kind") == "date") {
                    Text("${engagement.optString("starts_at")} · ${engagement.optString("timezone")}", color = OfferInk, fontSize = 13.sp)
                    Text(engagement.optString("venue"), color = OfferGray, fontSize = 12.sp)
                }
                if (engagement.optString("kind") == "employment") {
                    Text("${engagement.optString("role_title")} · ${engagement.optString("employer_company")}", color = OfferInk, fontSize = 13.sp)
                    Text("${engagement.optString("currency")} ${engagement.optString("compensation")} / ${engagement.optString("pay_cycle")} · Starts ${engagement.optString("start_date")}", color = OfferGray, fontSize = 12.sp)
                }
                // Any other kind, including a missing one, gets a short text preview instead.
                if (engagement.optString("kind") != "employment" && engagement.optString("kind") != "date") {
                    val snapshot = engagement.optJSONObject("offer_snapshot")
                    // Prefers non-empty terms, then description. Missing keys read as "", so a
                    // snapshot with only a description shows that description. No snapshot gives
                    // "".
                    val preview = snapshot?.optString("terms")?.ifEmpty { null } ?: snapshot?.optString("description") ?: ""
                    Text(preview, color = OfferGray, fontSize = 12.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                }
                // The id is read again here rather than reusing engagementId; both give the same
                // value.
                Text(if (engagement.optLong("id") in expanded.value) "Hide agreed terms ▲" else "View agreed terms ▼", color = Color(0xFF5B65AF), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                if (engagement.optLong("id") in expanded.value) {
                    // Keys appear in the JSON object's own iteration order. Blank values are
                    // skipped, and a key such as "pay_cycle" is shown as "PAY CYCLE".
                    engagement.optJSONObject("offer_snapshot")?.let { snapshot ->
                        snapshot.keys().forEach { key ->
                            val value = snapshot.optString(key)
                            if (value.isNotBlank()) {
                                Text(key.replace('_', ' ').uppercase(), color = OfferGray, fontSize = 10.sp)
                                Text(value, color = OfferInk, fontSize = 12.sp)
                            }
                        }
                    }
                    // Acceptance fields follow the snapshot fields and use the same formatting, so
                    // a key present in both is shown twice.
                    engagement.optJSONObject("acceptance_json")?.let { acceptance ->
                        acceptance.keys().forEach { key ->
                            val value = acceptance.optString(key)
                            if (value.isNotBlank()) {
                                Text(key.replace('_', ' ').uppercase(), color = OfferGray, fontSize = 10.sp)
                                Text(value, color = OfferInk, fontSize = 12.sp)
                            }
                        }
                    }
                }
                // A missing timestamp still shows the "Confirmed " label.
                Text("Confirmed ${engagement.optString("confirmed_at")}", color = OfferGray, fontSize = 10.sp)
            }
        }
    }
}
