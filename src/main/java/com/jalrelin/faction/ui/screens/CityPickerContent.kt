/*
 * Shows a city picker: a header with a close button, a search field, an optional busy note and a
 * scrolling list of cities with the selected one highlighted. The caller owns the query and
 * searching states and the ordered list. This code writes query on each keystroke, only reads
 * searching, and shows cities in the order given without filtering them. Taps leave through
 * onSelect, with the raw city string, and through onDismiss.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalrelin.faction.ui.components.FactionField

/**
 * selectedCity is matched against each raw entry by exact string equality. An entry that differs
 * only in spaces or case is therefore not marked, even though its trimmed label looks the same.
 */
@Composable
internal fun CityPickerContent(
    selectedCity: String,
    ordered: List<String>,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    query: MutableState<String>,
    searching: MutableState<Boolean>
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Choose city",
                fontWeight = FontWeight.SemiBold,
                fontSize = 17.sp,
                modifier = Modifier.weight(1f)
            )
            // Closing only calls onDismiss. query and searching keep their values, so clearing
            // them is left to the caller.
            IconButton(onClick = onDismiss) {
                Icon(Icons.Filled.Close, contentDescription = "Cancel")
            }
        }

        // Search field bound to the query state.
        FactionField(
            title = "Search city",
            value = query.value,
            onValueChange = { query.value = it },
            placeholder = "City or region",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp)
        )
        Spacer(Modifier.height(8.dp))
        // The note appears only while searching is true, and the list below stays visible and
        // clickable meanwhile.
        if (searching.value) {
            Text(
                "Searching…",
                color = Color(0xFF777777),
                fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp)
            )
        }

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Each city string is its own item key, and lazy list keys must be unique, so ordered
            // must not hold the same string twice. In the row's modifier chain, the outer 6dp
            // padding lies outside the click and tint area, which leaves gaps between rows. The
            // inner 12dp padding lies inside that area.
            items(ordered, key = { it }) { city ->
                val isSelected = city == selectedCity
                // Selected row gets a tint, a checkmark and a stronger weight.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                        .clickable { onSelect(city) }
                        .background(
                            if (isSelected) FactionHdd.copy(alpha = 0.12f) else Color.Transparent,
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (isSelected) {
                            Icon(
                                Icons.Filled.CheckCircle,
                                contentDescription = "Selected",
                                tint = EmberRed,
                                modifier = Modifier.size(16.dp)
                            )
                            // The gap exists only with the icon, so a selected label sits 22dp
                            // further right than an unselected one (16dp icon plus 6dp).
                            Spacer(Modifier.width(6.dp))
                        }
                        // Only the label goes through displayCity, so "New York City" shows as
                        // "New York". onSelect and the selection check still use the untrimmed raw
                        // string.
                        Text(
                            displayCity(city),
                            fontSize = if (isSelected) 16.sp else 15.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                            color = if (isSelected) FactionHdd else FactionTextHi
                        )
                    }
                }
            }
        }
    }
}

/**
 * The picker label for a raw city: trimmed, with "New York City" named "New York" as the rankings
 * name it.
 */
private fun displayCity(city: String) = city.trim().let { if (it == "New York City") "New York" else it }

// ── Picker color tokens, taken from the City screen ──────────
private val FactionHdd = Color(0xFF6269D8)
private val EmberRed = Color(0xFFD23A3A)
private val FactionTextHi = Color(0xFF151C30)
