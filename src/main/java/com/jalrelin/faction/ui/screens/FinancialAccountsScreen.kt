package com.jalrelin.faction.ui.screens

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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import kotlinx.coroutines.launch

@Composable
fun FinancialAccountsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val coroutineScope = androidx.compose.runtime.rememberCoroutineScope()
    // Plain remember does not survive a configuration change, so a half-filled form resets on
    // rotation.
    var showAdd by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var balance by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("checking") }
    var currency by remember { mutableStateOf("PHP") }
    var institution by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The state is held without delegation so coroutines can increment intValue directly.
    val refreshTrigger = remember { androidx.compose.runtime.mutableIntStateOf(0) }

    // The first value of each pair is the stored type, matching the "checking" default. The second
    // is the display label.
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
        // Only failures are used here. The fetched result is discarded, and the list below reads
        // LiveFactionData.manualFinancialAccounts instead.
        runCatching { FactionApi.fetchManualFinancialAccounts(context) }
            .onFailure { error = it.message }
    }

    // imePadding is applied last so the form's fields stay above the on-screen keyboard.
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
            // Toggling clears error, so a save failure from the form does not resurface in the
            // banner after it closes.
            IconButton(onClick = { showAdd = !showAdd; error = null }) { menuIcon() }
        }

        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 15.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── Add account form ─────────────────────────────────────────────
            if (showAdd) {
                item {
                    AddAccountForm(
                        name = name,
                        balance = balance,
                        type = type,
                        currency = currency,
                        institution = institution,
                        accountTypes = accountTypes,
                        saving = saving,
                        error = error,
                        onNameChange = { name = it },
                        onBalanceChange = { balance = it },
                        onTypeChange = { type = it },
                        onCurrencyChange = { currency = it },
                        onInstitutionChange = { institution = it },
                        onSave = {
                            if (name.isBlank()) { error = "Name is required"; return@AddAccountForm }
                            saving = true
                            error = null
                            coroutineScope.launch {
                                runCatching {
                                    FactionApi.addManualFinancialAccount(
                                        context   = context,
                                        name      = name,
                                        balance   = balance,
                                        accountType = type,
                                        currency  = currency,
                                        institution = institution,
                                    )
                                }.onSuccess {
                                    showAdd      = false
                                    name         = ""
                                    balance      = ""
                                    institution  = ""
                                    // Bumping the key restarts the LaunchedEffect above, which
                                    // reloads the list. Type and currency are not reset, so the
                                    // next add starts with the last choices.
                                    refreshTrigger.intValue++
                                }.onFailure {
                                    error = it.message
                                }
                                // This runs after both success and failure, so the form is
                                // re-enabled even when the add throws.
                                saving = false
                            }
                        },
                    )
                }
            }

            // ── Manual accounts section ──────────────────────────────────────
            item { manualAccountsHeader() }

            val manualAccounts = LiveFactionData.manualFinancialAccounts
            if (manualAccounts.isEmpty()) {
                item { noManualAccountsText() }
            } else {
                // Keys must be unique, because LazyColumn throws on a duplicate key. Keying by id
                // keeps each row's identity across reloads and deletes.
                items(
                    items = manualAccounts,
                    key = { it.id },
                ) { account ->
                    ManualAccountItem(
                        account = account,
                        onDelete = {
                            coroutineScope.launch {
                                // A delete does not bump refreshTrigger. A failure lands in error,
                                // which only shows in the banner while the form is closed.
                                runCatching { FactionApi.deleteManualFinancialAccount(context, account.id) }
                                    .onFailure { error = it.message }
                            }
                        },
                    )
                }
            }

            // ── Error display ────────────────────────────────────────────────
            if (error != null && !showAdd) {
                // While the form is open, the same error is passed to AddAccountForm instead. This
                // check keeps the message from appearing twice.
                item { ErrorBanner(error) }
            }
        }
    }
}

private val AccountInk = Color(0xFF17233C)
private val AccountMuted = Color(0xFF818A99)
