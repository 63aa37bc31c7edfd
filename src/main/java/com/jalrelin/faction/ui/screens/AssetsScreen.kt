/*
 * Draws an assets home screen: a header row with add, refresh and back buttons above one
 * LazyColumn holding a per-currency totals block with side filter tabs, the asset inventory and up
 * to five ledger rows. All data is read from LiveFactionData. FactionApi.assets is called once
 * when the screen first composes and again on each refresh tap. The selected currency and filter
 * live only in this composable's remembered state, and the currency snaps to the first available
 * one whenever the current choice is no longer offered. Money amounts arrive in minor units and
 * are divided by 100 and shown with two decimals using US grouping.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.data.AssetEntry
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.LedgerEntry
import com.jalrelin.faction.data.LiveFactionData
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Palette shared by every composable in this file; Canvas is the screen background and Line draws
 * the divider under the totals.
 */
private val Ink = Color(0xFF151C30)
private val Muted = Color(0xFF828A9C)
private val Accent = Color(0xFF5C62D6)
private val Canvas = Color(0xFFF5F6FA)
private val Line = Color(0xFFE9EAF0)

/** Assets home: balance summary, a filterable asset inventory, and the latest ledger activity. */
@Composable
fun AssetsScreen(modifier: Modifier = Modifier, onBack: () -> Unit = {}, onViewAll: () -> Unit = {}, onAdd: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The index matches the position of a label in the tab list built below, so reordering those
    // labels changes which side each value selects.
    var filter by remember { mutableIntStateOf(0) }      // 0 all · 1 assets · 2 liabilities
    // The starting value is only a guess; the currency effect below replaces it when the summaries
    // hold no PHP key.
    var currency by remember { mutableStateOf("PHP") }
    // Set true only while a refresh-button call to FactionApi.assets is running.
    var refreshing by remember { mutableStateOf(false) }

    val assets = LiveFactionData.assetEntries
    val summaryByCurrency = LiveFactionData.assetSummaries
    // The sorted keys fall back to a one-item list, so currencies.first() in the effect below
    // never throws on empty summaries. For example, keys {USD, EUR} give [EUR, USD], and a
    // selected PHP is then switched to EUR.
    val currencies = (summaryByCurrency.keys.sorted().ifEmpty { listOf("PHP") })

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { FactionApi.assets(context) }
    // Keyed on the list, so it reruns when the set of currencies changes and fixes a selection
    // that dropped out.
    LaunchedEffect(currencies) { if (currency !in currencies) currency = currencies.first() }

    // Null when the selected currency has no summary, as with the PHP fallback on empty data;
    // money(null) then prints an em dash for both totals.
    val summary = summaryByCurrency[currency]
    val assetsTotal = summary?.first
    val liabilitiesTotal = summary?.second
    val ledger = LiveFactionData.transactions

    // Amounts are stored in minor units (cents) and shown in the selected currency.
    fun money(amount: Long?) =
        if (amount == null) "\u2014" else "$currency " + String.format(Locale.US, "%,.2f", amount / 100.0)

    Column(modifier.fillMaxSize().background(Canvas)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 23.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Assets", color = Ink, fontSize = 23.sp, fontWeight = FontWeight.SemiBold)
            }
            Surface(
                Modifier.size(37.dp).clickable(onClick = onAdd),
                shape = CircleShape,
                color = Color.White,
                shadowElevation = 1.dp,
            ) {
                Box(contentAlignment = Alignment.Center) { Text("+", color = Ink, fontSize = 18.sp) }
            }
            Spacer(Modifier.width(8.dp))
            Surface(
                Modifier.size(37.dp).clickable {
                    // Runs in the screen's coroutine scope, so it is cancelled when the screen
                    // leaves composition; the finally clears refreshing even on an exception or
                    // cancellation.
                    scope.launch {
                        refreshing = true
                        try {
                            FactionApi.assets(context)
                        } finally {
                            refreshing = false
                        }
                    }
                },
                shape = CircleShape,
                color = Color.White,
                shadowElevation = 1.dp,
            ) {
                Box(contentAlignment = Alignment.Center) { Text("\u21BB", color = Ink, fontSize = 16.sp) }
            }
            Spacer(Modifier.width(10.dp))
            Surface(
                Modifier.size(37.dp).clickable(onClick = onBack),
                shape = CircleShape,
                color = Color.White,
                shadowElevation = 1.dp,
            ) {
                Box(contentAlignment = Alignment.Center) { Text("\u2190", color = Ink, fontSize = 16.sp) }
            }
        }
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            item {
                Column(Modifier.padding(horizontal = 23.dp)) {
                    // Currency tabs appear only when there is more than one summary to choose
                    // from.
                    if (summaryByCurrency.size > 1) {
                        Row {
                            currencies.forEach { c ->
                                Text(
                                    c,
                                    color = if (c == currency) Accent else Muted,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.clickable { currency = c }.padding(end = 14.dp, bottom = 8.dp),
                                )
                            }
                        }
                    }
                    // Shown above the totals, which still render as dashes in this case.
                    if (summary == null) {
                        Text("No totals for $currency yet.", color = Muted, fontSize = 13.sp)
                    }
                    Text("Assets", color = Muted, fontSize = 13.sp)
                    Text(money(assetsTotal), color = Ink, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text("Liabilities " + money(liabilitiesTotal), color = Muted, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
                    Row {
                        listOf("All", "Assets", "Liabilities").forEachIndexed { index, label ->
                            Text(
                                label,
                                color = if (filter == index) Accent else Muted,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable { filter = index }
                                    .padding(end = 14.dp, top = 12.dp, bottom = 12.dp),
                            )
                        }
                    }
                }
            }

            // EmptyAssets depends only on the whole inventory being empty, regardless of the
            // selected currency or filter.
            if (assets.isEmpty()) {
                item { EmptyAssets() }
            } else {
                // Keeps entries of the selected currency whose side matches the tab; for example,
                // filter 1 with EUR keeps only entries with currency "EUR" and side exactly
                // "asset".
                val visible = assets.filter { a ->
                    a.currency == currency && when (filter) {
                        0 -> true
                        1 -> a.side == "asset"
                        2 -> a.side == "liability"
                        else -> false
                    }
                }
                // Only reached when the inventory has entries but none match the currency and tab.
                if (visible.isEmpty()) item { CenterNote("No entries in this filter.") }
                // Keys must be unique across the whole LazyColumn, including the ledger ids used
                // below, or Compose throws on a duplicate key.
                items(visible, key = { it.id }) { a -> AssetRow(a, currency) }
            }

            item { LedgerHeader(onViewAll) }
            // The empty-ledger note carries its own View all link, since LedgerHeader hides its
            // link in this case.
            if (ledger.isEmpty()) item {
                Column(
                    Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("No activity yet.", color = Muted, fontSize = 13.sp)
                    Text(
                        "View all",
                        color = Accent,
                        fontSize = 13.sp,
                        modifier = Modifier.clickable(onClick = onViewAll).padding(top = 6.dp),
                    )
                }
            }
            // Shows the first five entries in list order, or all of them when fewer exist.
            items(ledger.take(5), key = { it.id }) { t -> LedgerRow(t) }
        }
    }
}

/**
 * Placeholder for an inventory with no entries at all; it points the user to the + button in the
 * header.
 */
@Composable
private fun EmptyAssets() {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("No assets yet", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("Tap + to list your financial accounts.", color = Muted, fontSize = 13.sp)
    }
}

@Composable
private fun CenterNote(text: String) {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { Text(text, color = Muted, fontSize = 13.sp) }
}

/**
 * The amount is labelled with the passed currency, not a.currency; the two agree here because the
 * caller filters by the selected currency.
 */
@Composable
private fun AssetRow(a: AssetEntry, currency: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 23.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(a.name, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Underscores in the evidence status become spaces, so "pending_review" displays as
            // "pending review".
            Text(a.category + " \u00b7 " + a.evidenceStatus.replace('_', ' '), color = Muted, fontSize = 11.sp)
        }
        // Liabilities carry a minus sign (U+2212); the amount is in minor units like the totals.
        Text(
            (if (a.side == "liability") "\u2212" else "") + "$currency " + String.format(Locale.US, "%,.2f", a.amountMinor / 100.0),
            color = Ink,
            fontSize = 14.sp,
        )
    }
}

/**
 * Reads LiveFactionData.transactions itself, the same list AssetsScreen renders, to decide whether
 * to show its View all link.
 */
@Composable
private fun LedgerHeader(onViewAll: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 23.dp, end = 23.dp, top = 18.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Recent activity", Modifier.weight(1f), color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // With no activity the link moves into the empty ledger note below the header.
        if (LiveFactionData.transactions.isNotEmpty()) Text("View all", color = Accent, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onViewAll))
    }
}

/**
 * The value is shown as given, with no minor-unit conversion, unlike the asset amounts.
 */
@Composable
private fun LedgerRow(t: LedgerEntry) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 23.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(t.title, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(t.detail, color = Muted, fontSize = 11.sp)
        }
        Text(t.value, color = Ink, fontSize = 14.sp)
    }
}
