/*
 * A Compose screen lets the user pick an origin country from a searchable list and save it. The
 * country options are built from the JVM's ISO region codes and named in the default locale. The
 * search text filters them, while tapping a row or Clear changes only local state. Save sends the
 * chosen code, which is empty after Clear, through FactionApi.setOriginCountry on a coroutine. It
 * calls onBack on success or shows the failure message.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.data.setOriginCountry
import com.jalrelin.faction.ui.components.FactionField
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Shared palette: ink for the country names and the save button, accent for the check mark, muted
 * for the section header.
 */
private val OriginInk = Color(0xFF151C30)
private val OriginAccent = Color(0xFF6269D8)
private val OriginMuted = Color(0xFF818B9B)

@Composable
fun OriginCountrySettings(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A remember with no keys builds this list once per composition, so the display names keep the
    // locale that was default when the screen first appeared.
    val countries = remember {
        Locale.getISOCountries()
            .mapNotNull { code ->
                val regionCode = code.uppercase(Locale.ROOT)
                val name = Locale.Builder()
                    .setRegion(regionCode)
                    .build()
                    .getDisplayCountry(Locale.getDefault())
                // A blank name, or a name that only echoes the code, means the locale has no
                // readable name for that region, so the region is left out of the list.
                if (name.isBlank() || name.equals(regionCode, ignoreCase = true)) {
                    null
                } else {
                    // For region FR, F gives 0x1F1E6 + 5 = 0x1F1EB and R gives 0x1F1E6 + 17 =
                    // 0x1F1F7, so the two symbols together form the French flag.
                    OriginOption(
                        code = regionCode,
                        name = name,
                        // Each letter maps to its regional indicator symbol; together they render as the flag emoji.
                        flag = regionCode.map { String(Character.toChars(it.code - 'A'.code + 0x1F1E6)) }.joinToString(""),
                    )
                }
            }
            .sortedWith(compareBy<OriginOption> { it.name }.thenBy { it.code })
    }
    // The stored country is read only on first composition, and an empty string stands for no
    // selection. The Save button compares against the live value on each recomposition.
    var selectedCode by remember { mutableStateOf(LiveFactionData.memberOriginCountry) }
    var query by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The filter reruns only when the list or the query changes. The trimmed query is matched
    // case-insensitively against both name and code, so "de" matches code DE and any name
    // containing "de".
    val visibleCountries = remember(countries, query) {
        if (query.isBlank()) {
            countries
        } else {
            val normalizedQuery = query.trim()
            countries.filter { option ->
                option.name.contains(normalizedQuery, ignoreCase = true) ||
                    option.code.contains(normalizedQuery, ignoreCase = true)
            }
        }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF5F6FA))) {
        Column(
            Modifier.padding(horizontal = 17.dp, vertical = 15.dp),
        ) {
            FactionField(
                title = "Find country",
                value = query,
                onValueChange = { query = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = "Search countries",
            )
            Spacer(Modifier.height(9.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "COUNTRIES",
                    color = OriginMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.1.sp,
                    modifier = Modifier.weight(1f),
                )
                // Clear appears only while a code is selected. It sets the selection to an empty
                // string, which Save will then send as the new value.
                if (selectedCode.isNotBlank()) {
                    TextButton(
                        onClick = {
                            selectedCode = ""
                            error = null
                        },
                    ) {
                        Text("Clear")
                    }
                }
            }
        }
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(start = 17.dp, end = 17.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A query that matches nothing shows this single message row in place of countries.
            if (visibleCountries.isEmpty()) item { Text("No countries found") }
            // Rows are keyed by region code so that they keep their identity as the filter
            // changes. LazyColumn requires these keys to be unique within the list.
            items(visibleCountries, key = { it.code }) { country ->
                val selected = country.code == selectedCode
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(if (selected) Color(0xFFE8EAFB) else Color.White, RoundedCornerShape(13.dp))
                        .clickable {
                            // Selecting a row also drops any earlier save error, since that error
                            // referred to a different choice.
                            selectedCode = country.code
                            error = null
                        }
                        .padding(horizontal = 15.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(country.flag, fontSize = 24.sp)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        country.name,
                        color = OriginInk,
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier.weight(1f),
                    )
                    if (selected) Icon(
                        Icons.Outlined.Check,
                        contentDescription = null,
                        tint = OriginAccent,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
        HorizontalDivider(color = Color(0xFFE7EAF0))
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 17.dp, vertical = 14.dp),
        ) {
            // The error from the last failed save sits just above the button until the selection
            // changes or a new save starts.
            error?.let {
                Text(it, color = Color(0xFFBB3333), fontSize = 12.sp)
                Spacer(Modifier.height(7.dp))
            }
            // The button is enabled only when no save is running and the selection differs from
            // LiveFactionData.memberOriginCountry. Setting busy before launching disables it at
            // once, which blocks a second tap.
            Button(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // getOrThrow inside runCatching sends both a failed result and a thrown
                        // exception to onFailure.
                        val result = runCatching {
                            FactionApi.setOriginCountry(selectedCode, context).getOrThrow()
                        }
                        result
                            .onSuccess { onBack() }
                            .onFailure { error = it.message ?: "Unable to save country" }
                        // busy is cleared after either outcome, including after onBack has run.
                        busy = false
                    }
                },
                enabled = !busy && selectedCode != LiveFactionData.memberOriginCountry,
                colors = ButtonDefaults.buttonColors(containerColor = OriginInk),
                shape = RoundedCornerShape(13.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(51.dp),
            ) {
                // The label follows busy, so it reads "Saving…" for exactly as long as the button
                // is disabled by a running request.
                Text(
                    if (busy) "Saving…" else "Save origin country",
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
