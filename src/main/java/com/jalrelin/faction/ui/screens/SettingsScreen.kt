/*
 * Builds the settings screen as one scrolling page: a title row with a profile button, then three
 * labelled groups of tappable rows. SettingsScreen assembles the row data, including a localized
 * origin-country subtitle, and hands each group to SettingsGroup, which draws its rows inside one
 * white card. Nothing here navigates. The profile button calls onOpenProfile, and each row calls
 * onOpen with its own title text, so the caller decides what every label opens. The private colour
 * values below are shared by the composables in this file.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.ArrowForwardIos
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PermIdentity
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalrelin.faction.data.LiveFactionData

import java.util.Locale

/**
 * Both callbacks default to no-ops, so a caller that passes neither gets a screen whose taps do
 * nothing.
 */
@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    onOpenProfile: () -> Unit = {},
    onOpen: (String) -> Unit = {},
) {
    // A blank stored code falls back to a prompt text. Any other value is read as a region code
    // and shown in the device's default language, so "DE" becomes "Germany" under an English
    // locale. Locale.Builder.setRegion accepts only a two-letter or three-digit region code and
    // throws IllformedLocaleException for anything else.
    val origin = LiveFactionData.memberOriginCountry
        .takeIf { it.isNotBlank() }
        ?.let { home -> Locale.Builder().setRegion(home).build().getDisplayCountry(Locale.getDefault()) }
        ?: "Where you come from"
    // The first argument is both the visible row title and the value handed to onOpen, so renaming
    // a title also changes what the caller receives.
    val profileItems = listOf(
        SettingAction("Profile & account", "Identity and account details", Icons.Outlined.PermIdentity),
        SettingAction("Badges", "Choose, arrange and publish offers", Icons.Outlined.LocalOffer),
        SettingAction("Confirmed agreements", "Dates, employment and other confirmed offers", Icons.Outlined.Handshake),
        SettingAction("Social accounts", "Instagram and TikTok", Icons.Outlined.AlternateEmail),
        SettingAction("Privacy & visibility", "Choose what others can see", Icons.Outlined.PrivacyTip),
        SettingAction("City & location", "Set your home city", Icons.Outlined.LocationOn),
        SettingAction("Origin country", origin, Icons.Outlined.Public),
        SettingAction("Profile labels", "Labels shown next to your name", Icons.Outlined.LocalOffer),
    )
    val financialItems = listOf(
        SettingAction("Financial accounts", "Manually listed and connected accounts", Icons.Outlined.CreditCard),
        SettingAction("Transactions", "Private ledger and purchases", Icons.Outlined.CreditCard),
        SettingAction("Data & permissions", "Sources, access and connections", Icons.Outlined.Storage),
    )
    val accountItems = listOf(
        SettingAction("Security", "Device session and account status", Icons.Outlined.Lock),
        SettingAction("About Faction", "All of us", Icons.Outlined.AccountCircle),
    )
    // All content sits in a single item, so the list scrolls it as one block. The larger bottom
    // padding leaves extra room below the last card.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(Canvas),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 25.dp),
    ) {
        item {
            // The 14.dp gap is applied evenly between the title row, each heading and each card.
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                ScreenTitle(title = "Settings", onOpenProfile = onOpenProfile)

                SettingsTitle("PROFILE")
                SettingsGroup(profileItems, onOpen)
                SettingsTitle("FINANCIAL")
                SettingsGroup(financialItems, onOpen)
                SettingsTitle("ACCOUNT")
                SettingsGroup(accountItems, onOpen)
            }
        }
    }
}

/**
 * Canvas is the page background set on the list; the other colours are used for text, icons and
 * the title button.
 */
private val Ink = Color(0xFF151C30)
private val Tint = Color(0xFF6269D8)
private val Subtle = Color(0xFF838C9D)
private val Canvas = Color(0xFFF5F6FA)

@Composable
private fun ScreenTitle(title: String, onOpenProfile: () -> Unit) {
    // The title takes weight 1f so it fills the row and pushes the profile button to the far end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        // RoundedCornerShape(50) means 50 percent corners, which turns the 37.dp square into a
        // circle.
        Surface(Modifier.size(37.dp).clickable(onClick = onOpenProfile), shape = RoundedCornerShape(50), color = Color.White, shadowElevation = 1.dp) {
            Box(contentAlignment = Alignment.Center) { Icon(Icons.Outlined.AccountCircle, "Your profile", tint = Ink) }
        }
    }
}

@Composable
private fun SettingsTitle(title: String) {
    // The bottom padding adds to the column's 14.dp spacing, widening the gap between a heading
    // and the card that follows it.
    Text(
        text = title,
        modifier = Modifier.padding(start = 9.dp, bottom = 11.dp),
        color = Subtle,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.5.sp,
    )
}

@Composable
private fun SettingsGroup(items: List<SettingAction>, onOpen: (String) -> Unit) {
    Surface(color = Color.White, shape = RoundedCornerShape(19.dp), shadowElevation = 1.dp) {
        Column {
            // Each row is clickable across its full width. Because clickable comes before padding,
            // the padded edges also respond to taps. The tap passes item.name, not the row index.
            items.forEachIndexed { index, item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpen(item.name) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.size(42.dp).clip(RoundedCornerShape(13.dp)).background(Color(0xFFF0F1F9)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // This icon and the trailing arrow have no content description, so screen
                        // readers announce only the two texts of the row.
                        Icon(item.icon, contentDescription = null, tint = Tint, modifier = Modifier.size(21.dp))
                    }
                    Spacer(Modifier.width(13.dp))
                    // Weight 1f gives the text column all the width left between the icon box and
                    // the arrow.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.name, color = Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        Text(item.subtitle, color = Subtle, fontSize = 10.sp)
                    }
                    Icon(Icons.Outlined.ArrowForwardIos, contentDescription = null, tint = Color(0xFFB2B7C4), modifier = Modifier.size(12.dp))
                }
                // Separator between rows, skipped after the last one
                if (index != items.lastIndex) {
                    // The 71.dp start inset equals the row's 16.dp padding plus the 42.dp icon box
                    // plus the 13.dp spacer, so the line begins under the text column rather than
                    // under the icon.
                    HorizontalDivider(modifier = Modifier.padding(start = 71.dp, end = 16.dp), color = Color(0xFFF0F1F4))
                }
            }
        }
    }
}
