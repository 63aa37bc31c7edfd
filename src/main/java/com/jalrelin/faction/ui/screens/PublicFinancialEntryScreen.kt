/*
 * Shows a form for adding one asset or liability entry with a source link to a member's profile,
 * and sends it once it passes local checks. All form state lives in remembered variables inside
 * the composable. The selected kind decides which category list the dropdown offers. The Submit
 * button parses the typed amount into a whole number of hundredths, validates every field and
 * launches submitEntry in the screen's coroutine scope. That function reports back through three
 * callbacks that set success, error and loading, and a success swaps the form for a confirmation
 * whose Done button calls onBack.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.ui.components.FactionField
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.launch

private val EntryInk = Color(0xFF19243A)
private val EntryMuted = Color(0xFF808B9B)

/**
 * memberId is only passed on to the API call, profileName is shown in the header card, and onBack
 * is used by both the back arrow and the confirmation's Done button.
 */
@Composable
fun PublicFinancialEntryScreen(memberId: Long, profileName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // kind holds "asset" or "liability", and category holds a key from the matching list below;
    // the kind toggle resets category whenever it is clicked.
    var kind by remember { mutableStateOf("asset") }
    var category by remember { mutableStateOf("cash") }
    var menuOpen by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var amountText by remember { mutableStateOf("") }
    var currency by remember { mutableStateOf("USD") }
    var evidenceUrl by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // loading disables the submit button, success replaces the whole form with the confirmation,
    // and a non-null error is shown under the form.
    var loading by remember { mutableStateOf(false) }
    var success by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each pair is the key sent to the API, then the label shown in the dropdown; "other" appears
    // in both lists.
    val assets = listOf("cash" to "Cash", "bank" to "Bank account", "investment" to "Investment", "property" to "Property", "vehicle" to "Vehicle", "business" to "Business", "collectible" to "Collectible", "other" to "Other")
    val liabilities = listOf("loan" to "Loan", "mortgage" to "Mortgage", "credit" to "Credit", "other" to "Other")
    // Recomputed on every recomposition, so switching kind immediately changes the dropdown's
    // choices.
    val options = if (kind == "asset") assets else liabilities
    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6FA))
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(57.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, null)
            }
            Text(
                "Add entry",
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                color = EntryInk
            )
        }
        // After a successful submit, only the top bar and this confirmation are composed.
        if (success) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(25.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    Icons.Outlined.AddCircleOutline,
                    null,
                    Modifier.size(45.dp),
                    tint = Color(0xFF6270BC)
                )
                Spacer(Modifier.height(15.dp))
                Text(
                    "Entry submitted",
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = EntryInk
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "This entry is pending source review. Once approved, it becomes part of the profile's asset or liability total.",
                    fontSize = 12.sp,
                    color = EntryMuted,
                    lineHeight = 18.sp
                )
                Spacer(Modifier.height(20.dp))
                Button(
                    onClick = onBack,
                    Modifier
                        .fillMaxWidth()
                        .height(49.dp),
                    shape = RoundedCornerShape(13.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = EntryInk)
                ) {
                    Text("Done", fontWeight = FontWeight.SemiBold)
                }
            }
            // Leaves the Column content early so the form and the submit button below are not
            // composed once success is true.
            return@Column
        }
        // weight(1f) lets the scrolling form take all space above the submit button, which stays
        // pinned at the bottom outside the scroll area.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(18.dp))
                    .padding(17.dp)
            ) {
                Text(
                    profileName,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = EntryInk
                )
                Spacer(Modifier.height(5.dp))
                Text(
                    "Add a sourced asset or liability to this unverified profile. The total is calculated from approved entries.",
                    fontSize = 12.sp,
                    color = EntryMuted,
                    lineHeight = 18.sp
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(13.dp))
                    .padding(5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // Clicking either option sets kind and resets category to the first key of that
                // list, "cash" or "loan", so a key from the other list is never carried over;
                // clicking the already selected option also resets it.
                listOf("asset" to "Asset","liability" to "Liability").forEach { (value,label) ->
                    Box(
                        Modifier
                            .weight(1f)
                            .height(43.dp)
                            .background(if (kind == value) EntryInk else Color.Transparent, RoundedCornerShape(10.dp))
                            .clickable { kind = value; category = if (value == "asset") "cash" else "loan" },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            label,
                            fontSize = 13.sp,
                            fontWeight = if (kind == value) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (kind == value) Color.White else EntryMuted
                        )
                    }
                }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(18.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(13.dp)
            ) {
                Text(
                    "CATEGORY",
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = EntryMuted,
                    letterSpacing = 1.sp
                )
                Box {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFF3F5F8), RoundedCornerShape(11.dp))
                            .clickable { menuOpen = true }
                            .padding(horizontal = 14.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Looks up the label for the current key in the active list and falls back
                        // to the prompt text when no pair matches.
                        Text(
                            options.firstOrNull { it.first == category }?.second ?: "Choose category",
                            Modifier.weight(1f),
                            fontSize = 14.sp,
                            color = EntryInk
                        )
                        Text("⌄", fontSize = 19.sp, color = EntryMuted)
                    }
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                        Modifier.background(Color.White)
                    ) {
                        options.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item.second) },
                                onClick = { category = item.first; menuOpen = false }
                            )
                        }
                    }
                }
                // Input is cut to 160 characters; submit later trims it and requires at least two
                // characters.
                FactionField(
                    "Name",
                    name,
                    { name = it.take(160) },
                    Modifier.fillMaxWidth(),
                    placeholder = if (kind == "asset") "What is the asset?" else "What is owed?"
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keeps only digits, '.' and ',' and at most 19 characters; the separators are
                    // resolved only when Submit is pressed.
                    FactionField(
                        "Amount",
                        amountText,
                        { amountText = it.filter { character -> character.isDigit() || character == '.' || character == ',' }.take(19) },
                        Modifier.weight(2f),
                        placeholder = "0.00",
                        KeyboardType.Decimal
                    )
                    // Uppercases and drops anything that is not A to Z, keeping at most three
                    // letters; submit requires exactly three.
                    FactionField(
                        "Currency",
                        currency,
                        { currency = it.uppercase().filter { character -> character in 'A'..'Z' }.take(3) },
                        Modifier.weight(1f),
                        placeholder = "USD"
                    )
                }
                FactionField(
                    "Evidence URL",
                    evidenceUrl,
                    { evidenceUrl = it.take(1200) },
                    Modifier.fillMaxWidth(),
                    placeholder = "https://..."
                )
                // Optional and multi-line, capped at 700 characters; it is trimmed before sending
                // and not validated.
                FactionField(
                    "Notes (optional)",
                    notes,
                    { notes = it.take(700) },
                    Modifier.fillMaxWidth(),
                    placeholder = "Details about this entry",
                    singleLine = false
                )
            }
            Text(
                "Public entries are independently reviewed. The unverified net worth equals approved assets minus approved liabilities, separated by currency.",
                fontSize = 11.sp,
                color = EntryMuted,
                lineHeight = 17.sp
            )
            // Shows either the local validation message or the message from a failed API call.
            error?.let {
                Text(
                    it,
                    color = Color(0xFFAF3535),
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(6.dp))
        }
        // Disabled while loading, so a second tap cannot launch another submit before the first
        // one finishes.
        Button(
            onClick = {
                // A comma before the last one or two digits is the decimal point ("12,50",
                // "1.234,50"), as typed in decimal-comma locales; other commas group thousands.
                val decimalComma = Regex(",\\d{1,2}$").containsMatchIn(amountText)
                val parsed = (if (decimalComma) amountText.replace(".", "").replace(',', '.') else amountText.replace(",", "")).toBigDecimalOrNull()
                val minor = runCatching {
                    // The normalised text becomes a BigDecimal, is multiplied by 100 and rounded
                    // half up to a whole number. For example, "1.234,50" becomes 1234.50 and then
                    // 123450, "1,234" has three digits after its comma and becomes 123400, and
                    // "12.345" becomes 1234.5 and then 1235. Text that does not parse, such as an
                    // empty field or "1.2.3", gives null, and a value too large for a Long makes
                    // longValueExact throw, which runCatching also turns into null.
                    parsed?.multiply(BigDecimal(100))?.setScale(0, RoundingMode.HALF_UP)?.longValueExact()
                }.getOrNull()
                if (name.trim().length < 2 || minor == null || minor <= 0L || minor > 100_000_000_000_000L || currency.length != 3 || !evidenceUrl.trim().startsWith("https://")) {
                    error = "Complete the name, positive amount, currency and public HTTPS evidence link."
                } else {
                    // Clears any earlier message and sets loading before the coroutine starts, so
                    // the button is disabled right away.
                    error = null
                    loading = true
                    scope.launch {
                        // The raw name, URL and notes are passed along and trimmed inside
                        // submitEntry; the three lambdas write the results back into this screen's
                        // state.
                        submitEntry(context, memberId, minor, kind, category, name, currency, evidenceUrl, notes, { success = it }, { error = it }, { loading = it })
                    }
                }
            },
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .height(50.dp),
            enabled = !loading,
            shape = RoundedCornerShape(13.dp),
            colors = ButtonDefaults.buttonColors(containerColor = EntryInk)
        ) {
            // The label shows progress while loading is true, and the disabled button keeps it
            // visible.
            Text(
                if (loading) "Submitting…" else "Submit entry",
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

// Sends the checked entry; success shows the confirmation, a failure its message, and loading ends
// either way.
private suspend fun submitEntry(context: Context, memberId: Long, minor: Long, side: String, category: String, name: String, currency: String, sourceUrl: String, note: String, onSuccess: (Boolean) -> Unit, onError: (String?) -> Unit, onLoading: (Boolean) -> Unit) {
    // The amount goes to the API as the long count of hundredths, with the kind as side.
    // runCatching turns any exception from the call into the error callback, using a fixed message
    // when the exception has none.
    runCatching { FactionApi.addPublicFinancialEntry(context, memberId, side, category, name.trim(), minor, currency, sourceUrl.trim(), note.trim()) }
        .onSuccess { onSuccess(true) }
        .onFailure { onError(it.message ?: "Couldn't submit entry") }
    // Runs after onSuccess has already set success, so on success the form is gone before the
    // button would be enabled again.
    onLoading(false)
}
