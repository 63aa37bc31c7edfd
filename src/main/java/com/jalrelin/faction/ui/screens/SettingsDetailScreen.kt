/*
 * Renders one settings detail page and picks its body by comparing the section title against fixed
 * strings; any title that matches none of them gets a single version line. Editable values live in
 * local Compose state: profile fields are seeded from LiveFactionData, the two privacy flags from
 * the "faction_capture" preferences, and the transaction draft from LiveFactionData.sharedText
 * when text was shared in. Every save goes through the local submit helper. It launches on the
 * screen's coroutine scope, sets saving to disable the save buttons, and turns any thrown
 * exception into the red banner under the header.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.BuildConfig
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.data.updateProfile
import com.jalrelin.faction.ui.components.FactionField
import kotlinx.coroutines.launch

/**
 * Main text colour, shared by this screen's headings and by the Empty and ListRow helpers below.
 */
private val Dark = Color(0xFF141A24)
private val Gray = Color(0xFF6E7580)

/**
 * Handles every settings section from a single title string; onBack is used by the header arrow
 * and after a successful profile save, and is also passed on to the social-account and
 * origin-country pages.
 */
@Composable
fun FactionSettingDetail(section: String, onBack: () -> Unit) {
    // The same context reads and writes the "faction_capture" preferences and is passed to every
    // save call.
    val context = LocalContext.current
    // The scope belongs to this composition, so saves still running when the screen leaves
    // composition are cancelled along with it.
    val scope = rememberCoroutineScope()
    // Holds the last failure message; null hides the banner, and each new submit clears it.
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Keyed on the shared text, so the merchant is the first line of whatever was shared, cut to
    // 120 characters; "Coffee Shop\nTotal ₱150.00" gives "Coffee Shop", and no shared text gives
    // an empty string.
    var merchant by remember(LiveFactionData.sharedText) { mutableStateOf(LiveFactionData.sharedText?.lineSequence()?.firstOrNull().orEmpty().take(120)) }
    var purchase by remember { mutableStateOf("") }
    var amount by remember(LiveFactionData.sharedText) {
        // Takes the first number that follows ₱, PHP, USD or $ (any case, optional spaces), with
        // at most two decimals; "Total ₱150.00" gives "150.00" and "usd 12.5" gives "12.5", while
        // text without such a marker leaves the amount empty.
        mutableStateOf(Regex("""(?:₱|PHP|USD|\$)\s*([0-9]+(?:\.[0-9]{1,2})?)""", RegexOption.IGNORE_CASE)
            .find(LiveFactionData.sharedText.orEmpty())?.groupValues?.getOrNull(1).orEmpty())
    }
    // Not keyed on the shared text, so a typed currency survives a later share and starts as "PHP"
    // otherwise.
    var currency by remember { mutableStateOf("PHP") }
    // When text was shared in, the transaction form opens already expanded with the prefilled
    // fields; these three are keyed on the text, so a later share refills them.
    var creating by remember(LiveFactionData.sharedText) { mutableStateOf(LiveFactionData.sharedText != null) }
    // The profile fields are remembered without keys, so they are copied from LiveFactionData only
    // when this screen first composes; later changes to LiveFactionData do not overwrite edits in
    // progress.
    var alias by remember { mutableStateOf(LiveFactionData.memberName) }
    var legalName by remember { mutableStateOf(LiveFactionData.memberLegalName) }
    var city by remember { mutableStateOf(LiveFactionData.memberCity) }
    var occupation by remember { mutableStateOf(LiveFactionData.memberOccupation) }
    var birthDate by remember { mutableStateOf(LiveFactionData.memberBirthDate) }
    var gender by remember { mutableStateOf(LiveFactionData.memberGender) }
    var showGenderPicker by remember { mutableStateOf(false) }
    // Capture defaults to off and private-by-default to on when the preference has never been
    // written.
    var captureEnabled by remember { mutableStateOf(context.getSharedPreferences("faction_capture", Context.MODE_PRIVATE).getBoolean("capture_enabled", false)) }
    var privateByDefault by remember { mutableStateOf(context.getSharedPreferences("faction_capture", Context.MODE_PRIVATE).getBoolean("private_by_default", true)) }

    // Runs a save action in the background, tracking progress and surfacing any failure message.
    fun submit(block: suspend () -> Unit) {
        scope.launch {
            // Setting saving before the block runs disables the save buttons at once, which blocks
            // a second tap from starting a duplicate save.
            saving = true; error = null
            // Any exception from the block is caught here; one without a message shows the generic
            // text instead.
            runCatching { block() }.onFailure { error = it.message ?: "Unable to save" }
            saving = false
        }
    }

    // The picker dialog sits outside the section branches and is opened only from the gender row
    // of the profile form.
    if (showGenderPicker) {
        AlertDialog(
            onDismissRequest = { showGenderPicker = false },
            title = { Text("Gender", fontWeight = FontWeight.SemiBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // The empty option clears the gender; it is listed as "Clear" and brings the
                    // row back to its "Select gender" prompt.
                    listOf("Female", "Male", "Non-binary", "Self-described", "Prefer not to say", "").forEach { option ->
                        Row(
                            Modifier.fillMaxWidth().clickable { gender = option; showGenderPicker = false }.padding(vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(if (option.isBlank()) "Clear" else option, Modifier.weight(1f), color = Dark, fontSize = 14.sp)
                            // The check mark follows the current gender, so exactly one row is
                            // marked once a gender is set, and the "Clear" row is marked when
                            // gender is empty.
                            if (gender == option) Text("✓", color = Color(0xFF6065D0))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showGenderPicker = false }) { Text("Close") } },
            containerColor = Color.White,
            shape = RoundedCornerShape(20.dp)
        )
    }
    Column(Modifier.fillMaxSize().background(Color(0xFFF5F6FA)).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Text("←", fontSize = 24.sp, fontWeight = FontWeight.Bold) }
            Text(section, Modifier.weight(1f), color = Dark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        HorizontalDivider(color = Color(0xFFE6E8EB))
        // The banner appears under the header whatever section is shown and stays until the next
        // submit clears it.
        error?.let { Text(it, Modifier.fillMaxWidth().background(Color(0xFFFFEAEA)).padding(12.dp), color = Color(0xFF9B1C1C), fontSize = 12.sp) }
        // Sections are matched by exact title text; a title that differs in any character falls
        // through to the final version line.
        if (section == "Profile & account" || section == "City & location") {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Column(
                    Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(21.dp)).padding(17.dp),
                    verticalArrangement = Arrangement.spacedBy(11.dp)
                ) {
                    Text("Personal details", color = Dark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Your alias appears on your public Faction profile. Your legal name stays private.",
                        color = Gray,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                    // Each text field cuts its input to a fixed length (120 for alias and city,
                    // 180 for legal name, 150 for occupation) before storing it.
                    FactionField("Alias", alias, { alias = it.take(120) }, Modifier.fillMaxWidth(), "Public display name")
                    FactionField("Legal name", legalName, { legalName = it.take(180) }, Modifier.fillMaxWidth(), "Your full legal name (private)")
                    FactionField("Occupation", occupation, { occupation = it.take(150) }, Modifier.fillMaxWidth(), "What do you do?")
                    Row(
                        Modifier.fillMaxWidth().background(Color(0xFFF2F4F8), RoundedCornerShape(14.dp))
                            .clickable { showGenderPicker = true }.padding(horizontal = 16.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("GENDER", color = Gray, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.7.sp)
                            Spacer(Modifier.height(6.dp))
                            Text(gender.ifBlank { "Select gender" }, color = Dark, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        }
                        Text("⌄", color = Gray, fontSize = 21.sp)
                    }
                    FactionField("City", city, { city = it.take(120) }, Modifier.fillMaxWidth(), "City, country")
                    // Only digits and hyphens are kept, up to 10 characters, so typing
                    // "1990/05/12" stores "19900512"; no other date check happens here.
                    FactionField(
                        "Date of birth",
                        birthDate,
                        { birthDate = it.filter { c -> c.isDigit() || c == '-' }.take(10) },
                        Modifier.fillMaxWidth(),
                        "YYYY-MM-DD",
                        keyboardType = KeyboardType.Number
                    )
                    Text("Age is calculated automatically and shown beneath your name in City.", color = Gray, fontSize = 12.sp)
                    // Saving needs a non-blank alias and city; the other fields may be sent empty.
                    Button(
                        {
                            // onBack runs only after updateProfile returns normally; if it throws,
                            // the screen stays open and the message appears in the banner.
                            submit {
                                updateProfile(alias, legalName, city, occupation, birthDate, gender, context)
                                onBack()
                            }
                        },
                        Modifier.fillMaxWidth().height(54.dp),
                        enabled = !saving && alias.isNotBlank() && city.isNotBlank(),
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF19243B))
                    ) { Text(if (saving) "Saving…" else "Save changes", fontWeight = FontWeight.SemiBold) }
                }
            }
        } else if (section == "Privacy & visibility") {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Text("Transaction privacy", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text("Private by default"); Text("Never auto-publish transactions to the social feed", color = Gray, fontSize = 12.sp) }
                    // The flag is written to local preferences first and then sent through submit,
                    // so if the remote call fails the switch and the stored preference keep the
                    // new value while the banner shows the error.
                    Switch(privateByDefault, onCheckedChange = { privateByDefault = it; context.getSharedPreferences("faction_capture", Context.MODE_PRIVATE).edit().putBoolean("private_by_default", it).apply()
                        submit { setPrivateByDefault(context, it) } })
                }
                Text(
                    "Social posts are only created after explicit photo capture and Publish. Phone alerts and manually entered records stay in your private ledger.",
                    color = Gray,
                    fontSize = 12.sp
                )
            }
        } else if (section == "Data & permissions" || section == "Notifications") {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("Transaction sources", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Available now: manual entry, camera purchase stories and the Android Share to Faction action. Review shared amounts before saving.",
                    color = Gray,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
                Text(
                    "Phone notification access is not enabled in this version. Bank, email and wallet connections require provider authorization and are not yet active.",
                    color = Gray,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
                Text(
                    "All imported transactions are private, detected records. They do not contribute to verified City rankings.",
                    color = Gray,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        } else if (section == "Social accounts") {
            // This section and the origin-country section hand the whole body to their own
            // composables, passing onBack along.
            SocialAccountsSettings(onBack)
        } else if (section == "Origin country") {
            OriginCountrySettings(onBack)
        } else if (section == "Security") {
            Column(Modifier.padding(18.dp)) {
                Text("Device-bound development session", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(12.dp))
                Text("Your current development identity is bound to this installation. Full account login and multi-device recovery must be deployed before production use.", color = Gray, fontSize = 13.sp, lineHeight = 19.sp)
            }
        } else if (section == "Transactions") {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text("Private financial record", fontSize = 14.sp, fontWeight = FontWeight.SemiBold); Text("Unverified alerts never affect City ranking", color = Gray, fontSize = 11.sp) }
                // The same button opens and closes the draft form; closing it does not clear the
                // typed fields.
                Button({ creating = !creating }, colors = ButtonDefaults.buttonColors(containerColor = Dark)) { Text(if (creating) "Close" else "Add") }
            }
            if (creating) Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).background(Color.White, RoundedCornerShape(19.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("New transaction", color = Dark, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                FactionField("Merchant", merchant, { merchant = it.take(180) }, Modifier.fillMaxWidth(), "Where did you spend?")
                FactionField("Purchase", purchase, { purchase = it.take(180) }, Modifier.fillMaxWidth(), "What was purchased?")
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                    // Only digits, dots and commas are kept, with no length limit.
                    FactionField("Amount", amount, { amount = it.filter { c -> c.isDigit() || c == '.' || c == ',' } }, Modifier.weight(2f), "0.00", keyboardType = KeyboardType.Decimal)
                    // Input is upper-cased and cut to three letters, so "usd1" becomes "USD".
                    FactionField("Currency", currency, { currency = it.uppercase().filter { c -> c in 'A'..'Z' }.take(3) }, Modifier.weight(1f), "PHP")
                }
                // Enabled only when nothing is saving, the merchant is not blank and the amount
                // parses to more than zero, so "0", "" and "1,000" all keep it disabled.
                Button(
                    {
                        // The typed amount is in major units and is stored in cents, e.g. "12.50"
                        // becomes 1250, rounded to the nearest cent. An amount that
                        // doesn't parse, including one with a comma, counts as 0.0.
                        val cents = kotlin.math.round((amount.toDoubleOrNull() ?: 0.0) * 100).toLong()
                        // The draft is cleared and the form closed only after createTransaction
                        // succeeds; currency is kept for the next entry, and on failure every
                        // field stays as typed.
                        submit { LiveFactionData.createTransaction(context, merchant, purchase, currency, cents); creating = false; merchant = ""; purchase = ""; amount = "" }
                    },
                    Modifier.fillMaxWidth().height(51.dp),
                    enabled = !saving && merchant.isNotBlank() && (amount.toDoubleOrNull() ?: 0.0) > 0.0,
                    shape = RoundedCornerShape(13.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF19243B))
                ) { Text(if (saving) "Saving…" else "Save transaction", fontWeight = FontWeight.SemiBold) }
            }
            // The list reads LiveFactionData.transactions directly and is laid out below the
            // header row and the optional form.
            LazyColumn(Modifier.fillMaxSize()) {
                // The placeholder is an extra item, so it scrolls with the list and disappears as
                // soon as one transaction exists.
                if (LiveFactionData.transactions.isEmpty()) item { Empty("No private transactions yet", "Tap Add to record a transaction.") }
                // Keying rows by transaction id keeps each row tied to its record when the list
                // changes.
                items(LiveFactionData.transactions, key = { it.id }) { item ->
                ListRow(item.title, item.value, item.detail)
            } }
        } else if (section == "About Faction" || section == "Terms & privacy") Column(Modifier.padding(18.dp)) {
            // The same heading and text are shown for both the about and the terms titles.
            Text("FACTION · All of us", fontSize = 21.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(14.dp))
            Text("Private transaction records, photo-first purchase stories and verified City rankings. Automatic captures never publish themselves.", color = Gray, fontSize = 13.sp, lineHeight = 20.sp)
        } else Text("Version ${BuildConfig.VERSION_NAME}", Modifier.padding(18.dp))
    }
}

/**
 * Centred two-line placeholder used when a list has no entries.
 */
@Composable
private fun Empty(title: String, detail: String) {
    Column(Modifier.fillMaxWidth().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = Dark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(detail, color = Gray, fontSize = 12.sp)
    }
}

/**
 * One list line: title and detail stacked on the left, value on the right, followed by an indented
 * divider.
 */
@Composable
private fun ListRow(title: String, value: String, detail: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Dark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = Gray, fontSize = 11.sp)
        }
        Text(value, color = Dark, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
    // The divider is drawn after every row, including the last.
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Color(0xFFE6E8EB))
}
