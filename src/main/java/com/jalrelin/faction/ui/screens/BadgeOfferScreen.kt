/*
 * Shows one member's offer for one badge, and lets the owner edit it or another member accept it.
 * A LaunchedEffect keyed on the member, the badge and a refresh counter loads the offer into
 * separate state holders, and a successful request bumps the counter so the offer reloads. The
 * badge's kind picks the list of inputs, which OfferFieldItemContent draws from the shared fields
 * map as editable fields or read-only cards. Every request goes through start, which clears both
 * messages and sets busy before launching; the accept path resets busy itself, and the draft and
 * publish helpers are handed busy along with the other state.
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.ui.components.FactionField
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Internal because the engagement cards and the other offer composables share these colors.
 */
internal val OfferInk = Color(0xFF182238)
internal val OfferGray = Color(0xFF7A8699)

// The fields an offer asks its owner for, by badge kind. The keys are the ones the confirmed
// agreement cards read back from the offer snapshot.
private fun offerInputs(kind: String): List<OfferInput> = when (kind) {
    "date" -> listOf(
        OfferInput("starts_at", "Date and time", true, "2025-06-14 19:00", false),
        OfferInput("timezone", "Timezone", true, "Asia/Manila", false),
        OfferInput("venue", "Venue", false, "Where you'll meet", false),
        OfferInput("terms", "Terms", false, "What both of you agree to", true),
    )
    "employment" -> listOf(
        OfferInput("role_title", "Role", true, "Product designer", false),
        OfferInput("employer_company", "Company", true, "Company name", false),
        OfferInput("compensation", "Compensation", true, "60000", false),
        OfferInput("currency", "Currency", true, "PHP", false),
        OfferInput("pay_cycle", "Pay cycle", true, "month", false),
        OfferInput("start_date", "Start date", false, "2025-07-01", false),
        OfferInput("terms", "Terms", false, "Hours, place, conditions", true),
    )
    else -> listOf(
        OfferInput("description", "Description", true, "What you offer", true),
        OfferInput("terms", "Terms", false, "What you ask in return", true),
    )
}

// What a member answers when accepting someone else's offer.
private val answerInputs = listOf(OfferInput("message", "Your answer", true, "Why this works for you", true))

/**
 * One member's offer for one badge. The owner edits, saves a draft and publishes it; any other
 * member answers and accepts a published offer. Once filled, the values are read-only for both.
 */
@Composable
fun BadgeOfferScreen(memberId: Long, badgeId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Comes from the server's is_owner flag. Because it starts false, the fields show read-only
    // during the first load, and with an empty map they show nothing.
    val owner = remember { mutableStateOf(false) }
    val offerStatus = remember { mutableStateOf("") }
    // 0 means there is no offer yet: optLong gives 0 when "offer" or its "id" is missing, and the
    // empty message and the answer check both test for it.
    val offerId = remember { mutableStateOf(0L) }
    val badgeName = remember { mutableStateOf("") }
    // Starts at "general", so before the load finishes the inputs are the fallback description and
    // terms.
    val kind = remember { mutableStateOf("general") }
    val title = remember { mutableStateOf("") }
    // Field values keyed by the input keys, such as "role_title". The owner edits them here, and
    // each load replaces them with the server's values.
    val fields = remember { mutableStateMapOf<String, String>() }
    // The accepting member's answers. They never come from the server; they live only on this
    // screen.
    val answers = remember { mutableStateMapOf<String, String>() }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val success = remember { mutableStateOf("") }
    // Draft, publish and accept bump this after success, which reloads the offer from the server.
    val refresh = remember { mutableIntStateOf(0) }

    // Also re-runs whenever refresh changes, so each success reloads the offer and sets loading
    // again, which disables the owner's buttons meanwhile.
    LaunchedEffect(memberId, badgeId, refresh.intValue) {
        loading.value = true
        runCatching { FactionApi.intentionOffer(context, memberId, badgeId) }
            .onSuccess { json ->
                // "offer" is null while the member has none for this badge (or only a draft
                // someone else may not see); the badge still names the kind of fields to show.
                val offer = json.optJSONObject("offer") ?: JSONObject()
                owner.value = json.optBoolean("is_owner")
                badgeName.value = json.optJSONObject("badge")?.optString("name").orEmpty()
                // A badge object without "kind" gives "" here, not "general", but offerInputs("")
                // falls to the same else branch, so the description and terms fields still show.
                kind.value = json.optJSONObject("badge")?.optString("kind") ?: "general"
                offerId.value = offer.optLong("id")
                title.value = offer.optString("title")
                // A missing status becomes "". That hides the status label and still counts as not
                // filled, so an owner with no offer yet gets editable fields.
                offerStatus.value = offer.optString("status")
                // Cleared before refilling so keys from an earlier load don't linger. On failure
                // the map is left as it was.
                fields.clear()
                offer.optJSONObject("fields")?.let { f -> f.keys().forEach { fields[it] = f.optString(it) } }
            }
            .onFailure { error.value = it.message ?: "Unable to load offer" }
        loading.value = false
    }

    // Recomputed on every recomposition from the current kind, so a reload that changes the kind
    // changes the list.
    val inputs = offerInputs(kind.value)
    // Shares the same state objects, and its own editable test matches the one below, so each
    // field and the title switch to read-only together.
    val itemContent = OfferFieldItemContent(inputs, fields, owner, offerStatus)
    // Example: an owner sees fields with status "draft", "published" or "", but read-only values
    // once the status is "filled".
    val editable = owner.value && offerStatus.value != "filled"
    // Only another member's published offer can be answered.
    val answerable = !owner.value && offerId.value > 0L && offerStatus.value == "published"

    // imePadding keeps the action buttons above the keyboard while a field is being typed in.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6FA))
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(57.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = OfferInk) }
            Text(badgeName.value.ifBlank { "Offer" }, color = OfferInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }

        // The weight gives the list whatever height is left, so the messages and buttons below
        // stay in view however long the form is.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (loading.value) item { Text("Loading offer…", color = OfferGray, fontSize = 14.sp) }
            // Only non-owners see this. An owner with no offer gets the empty inputs instead, so
            // they can write a new one.
            if (!loading.value && !owner.value && offerId.value == 0L) item {
                Text("No offer published for this badge yet.", color = OfferGray, fontSize = 14.sp)
            }
            if (offerStatus.value.isNotBlank()) item {
                Text(offerStatus.value.uppercase(), color = Color(0xFF5965B6), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
            item {
                if (editable) {
                    // The title is kept in its own state, apart from the fields map, so it is
                    // passed to the save and publish helpers on its own.
                    BadgeOfferField("Title", title.value, { title.value = it }, false, true, "Name your offer", "title")
                } else if (title.value.isNotBlank()) {
                    Text(title.value, color = OfferInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // One item per input of the current kind. itemContent decides for each whether to draw
            // an editable field or a read-only card, and blank read-only values get no item
            // content.
            items(inputs.size) { index -> with(itemContent) { Content(index) } }
            if (answerable) {
                items(answerInputs.size) { index ->
                    val input = answerInputs[index]
                    // An answer never typed has no entry in the map, so orEmpty shows it as blank.
                    BadgeOfferField(input.label, answers[input.key].orEmpty(), { answers[input.key] = it }, input.multiline, input.required, input.placeholder, input.key)
                }
            }
        }

        if (error.value.isNotBlank()) {
            Text(error.value, modifier = Modifier.padding(horizontal = 19.dp, vertical = 4.dp), color = Color(0xFFB42336), fontSize = 12.sp)
        }
        if (success.value.isNotBlank()) {
            Text(success.value, modifier = Modifier.padding(horizontal = 20.dp, vertical = 5.dp), color = Color(0xFF28734D), fontSize = 12.sp)
        }

        // Starts a request: clears both messages and blocks the buttons until it finishes.
        fun start(block: suspend () -> Unit) {
            // Set before launching, so the buttons are disabled at once and a second tap cannot
            // start another request.
            busy.value = true
            error.value = ""
            success.value = ""
            // Runs in the composition's scope, so leaving the screen cancels a request that is
            // still running.
            scope.launch { block() }
        }
        if (editable) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Also disabled while loading, so a save cannot start before the load has filled
                // the fields.
                OutlinedButton(
                    onClick = { start { saveIntentionDraft(fields, context, badgeId, title, success, refresh, error, busy) } },
                    modifier = Modifier.weight(1f).height(50.dp),
                    enabled = !busy.value && !loading.value,
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Save draft", color = OfferInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                Button(
                    onClick = { start { publishIntentionOffer(fields, context, badgeId, title, success, refresh, error, busy) } },
                    modifier = Modifier.weight(1f).height(50.dp),
                    enabled = !busy.value && !loading.value,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = OfferInk)
                ) { Text("Publish", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
        if (answerable) {
            Button(
                onClick = {
                    start {
                        // Only keys that were typed are sent. An answer typed and then erased is
                        // still sent, as "".
                        val details = JSONObject()
                        for ((k, v) in answers) details.put(k, v)
                        runCatching { FactionApi.acceptIntentionOffer(context, offerId.value, details) }
                            .onSuccess {
                                success.value = "Offer accepted"
                                // Bumping the counter reloads the offer, and the reloaded status
                                // decides whether it can still be answered.
                                refresh.intValue = refresh.intValue + 1
                            }
                            .onFailure { error.value = it.message ?: "Unable to accept offer" }
                        // Runs after either outcome, because runCatching returns instead of
                        // throwing, so the button comes back after a failure too.
                        busy.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).height(50.dp),
                enabled = !busy.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = OfferInk)
            ) { Text("Accept offer", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

// A required field is marked with an asterisk; the key tags the field so it can be found.
@Composable
internal fun BadgeOfferField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    multiline: Boolean,
    required: Boolean,
    placeholder: String,
    key: String,
) {
    // Example: a required "Role" gets the title "Role *". testTag uses the input's key, such as
    // "compensation".
    FactionField(
        title = if (required) "$label *" else label,
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(key),
        placeholder = placeholder,
        singleLine = !multiline,
    )
}

// A read-only value under its label, the way the agreement cards show terms.
@Composable
internal fun OfferValueContent(item: OfferInput, value: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The label is uppercased, so "Pay cycle" shows as "PAY CYCLE".
        Text(item.label.uppercase(), color = OfferGray, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        Text(value, color = OfferInk, fontSize = 14.sp)
    }
}
