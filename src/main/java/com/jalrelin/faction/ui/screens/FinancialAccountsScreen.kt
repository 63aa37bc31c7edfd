/*
 * A Compose screen that lists manually entered financial accounts and can show an inline form for
 * adding one. FinancialAccountsScreen creates the form's state holders with remember and passes
 * them by reference to FinancialAccountsItemContent and saveAccount. Loading runs in a
 * LaunchedEffect keyed on an integer counter, and saveAccount increments that counter after a
 * successful add, which restarts the effect and fetches again. The rows come from
 * LiveFactionData.manualFinancialAccounts, not from the fetch's return value. Fetch and save
 * failures both write to one shared error state.
 */
package com.jalrelin.faction.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.LiveFactionData

@Composable
fun FinancialAccountsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The MutableState object is kept next to the showAdd delegate because saveAccount needs the
    // holder itself to close the form. Both names read and write the same state.
    val editing = remember { mutableStateOf(false) }
    var showAdd by editing
    val name = remember { mutableStateOf("") }
    val lastFour = remember { mutableStateOf("") }
    val type = remember { mutableStateOf("checking") }
    val currency = remember { mutableStateOf("PHP") }
    val institution = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // The holder is passed to child content and saveAccount, while the error delegate serves reads
    // and writes inside this function.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Only the counter's changes matter. Each increment is a new key for the LaunchedEffect, so 0
    // to 1 triggers one reload.
    val refreshTrigger = remember { mutableIntStateOf(0) }

    val accountTypes = listOf(
        "checking" to "Checking",
        "savings" to "Savings",
        "credit" to "Credit",
        "investment" to "Investment",
        "loan" to "Loan",
        "other" to "Other",
    )

    // Load manual accounts; reloads whenever refreshTrigger changes
    LaunchedEffect(refreshTrigger.intValue) {
        // The fetch result is discarded, and any exception's message goes into the shared error
        // state. A successful load does not clear an earlier error.
        runCatching { FactionApi.fetchManualFinancialAccounts(context) }
            .onFailure { error = it.message }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F6FA))
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(57.dp)
                .padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { backIcon() }
            Text(
                text = "Accounts",
                modifier = Modifier.weight(1f),
                color = AccountInk,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Toggling the form also clears the error, so a stale message from an earlier attempt
            // is neither carried into the form nor left in the banner.
            IconButton(onClick = { showAdd = !showAdd; error = null }) { addIcon() }
        }

        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 15.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── Add account form ─────────────────────────────────────────────
            if (showAdd) {
                // The call returns a function, which is then invoked with this item's scope as its
                // receiver. All the form state is passed as holders, so changes made there reach
                // this screen.
                item { FinancialAccountsItemContent(coroutineScope, context, institution, name, accountTypes, type, lastFour, currency, errorState, saving, editing, refreshTrigger)(this) }
            }

            // ── Manual accounts section ──────────────────────────────────────
            item { manualAccountsHeader() }

            // The list is read inside the LazyColumn builder, so a change to it rebuilds these
            // items.
            val manualAccounts = LiveFactionData.manualFinancialAccounts
            if (manualAccounts.isEmpty()) {
                item { noManualAccountsText() }
            } else {
                // Keying by id keeps each row's item state attached to the same account when the
                // list reloads. Ids must be unique, because LazyColumn rejects duplicate keys.
                items(
                    count = manualAccounts.size,
                    key = { manualAccounts[it].id },
                ) { index -> ManualAccountItemContent(manualAccounts, coroutineScope, context, errorState)(this, index) }
            }

            // ── Error display ────────────────────────────────────────────────
            if (error != null && !showAdd) {
                // While the form is open, the same error shows in the form instead. This
                // check keeps the message from appearing twice.
                item { ErrorBanner(error) }
            }
        }
    }
}

/**
 * These colours are internal so the form and row composables can use the same palette.
 */
internal val AccountInk = Color(0xFF17233C)
internal val AccountMuted = Color(0xFF818A99)

/** Saves the "Add an account" form; the name is required, and a failure keeps the input for another try. */
internal suspend fun saveAccount(
    context: Context,
    institution: MutableState<String>,
    name: MutableState<String>,
    kind: MutableState<String>,
    last4: MutableState<String>,
    currency: MutableState<String>,
    editing: MutableState<Boolean>,
    refresh: MutableIntState,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // isBlank also rejects whitespace-only names such as "   ". saving is reset before the early
    // return so the form is not left in its saving state, and no request is made.
    if (name.value.isBlank()) { error.value = "Name is required"; saving.value = false; return }
    runCatching {
        // Type and currency are sent as the stored keys, for example "savings" and "PHP", not as
        // display labels.
        FactionApi.addManualFinancialAccount(
            context   = context,
            institution = institution.value,
            name      = name.value,
            accountType = kind.value,
            lastFour  = last4.value,
            currency  = currency.value,
        )
    }.onSuccess {
        // The form closes and its fields are cleared only on success. After a failure the typed
        // values stay in place for a retry.
        editing.value = false
        name.value = ""
        last4.value = ""
        institution.value = ""
        // Bumping the key restarts the LaunchedEffect in FinancialAccountsScreen, which
        // reloads the list. Type and currency are not reset, so the next add starts with the
        // last choices.
        refresh.intValue++
    }.onFailure {
        // An exception without a message stores null, so the failure shows no text.
        error.value = it.message
    }
    // This runs after either outcome, so saving is cleared on every path through this function.
    saving.value = false
}

@Composable
private fun backIcon() = Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back", tint = AccountInk)

@Composable
private fun addIcon() = Icon(Icons.Outlined.Add, contentDescription = "Add account", tint = AccountInk)

@Composable
private fun manualAccountsHeader() =
    Text("MANUAL ACCOUNTS", color = AccountMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)

@Composable
private fun noManualAccountsText() = Text("No accounts listed yet. Tap + to add one.", color = AccountMuted, fontSize = 13.sp)

/**
 * The parameter is nullable, and orEmpty turns null into an empty string. The screen only calls
 * this when the error is non-null.
 */
@Composable
private fun ErrorBanner(message: String?) = Text(
    message.orEmpty(),
    Modifier.fillMaxWidth().background(Color(0xFFFFEAEA), RoundedCornerShape(12.dp)).padding(12.dp),
    color = Color(0xFFB73B3B),
    fontSize = 12.sp,
)

/**
 * Only the text colour depends on selection: white when selected, AccountInk otherwise. Any
 * background is left to the caller.
 */
@Composable
internal fun FinancialAccountsOption(selected: Boolean, label: String) = Text(
    label,
    Modifier.padding(vertical = 10.dp),
    color = if (selected) Color.White else AccountInk,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
    textAlign = TextAlign.Center,
)

/**
 * The label switches to "Saving…" while the saving flag is true, and back to "Add account" once
 * saveAccount clears it.
 */
@Composable
internal fun FinancialAccountsButtonLabel(saving: Boolean) = Text(if (saving) "Saving…" else "Add account", fontWeight = FontWeight.SemiBold)
