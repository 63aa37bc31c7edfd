/*
 * Supplies the app's Material 3 theme: a fixed light colour scheme and a typography set built on
 * one Inter font family, both handed to MaterialTheme around the given content. Every text style
 * comes from factionText, so all of them share the font family, zero letter spacing and the dense
 * platform style. FactionTypography calls it once per Material role with a size, line height and
 * weight.
 */
package com.jalrelin.faction.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.jalrelin.faction.R

// Light mode only.
private val FactionColors = lightColorScheme(
    // Primary action: the single near-black CTA button
    primary = Color.Black,
    onPrimary = Color.White,

    secondary = Color(0xFF3513FD),
    onSecondary = Color.White,

    // Core surfaces & content
    background = Color.White,
    onBackground = Color(0xFF0A0A0A),
    surface = Color.White,
    onSurface = Color(0xFF0A0A0A),
    surfaceVariant = Color(0xFFF2F2F2),

    outline = Color(0xFFD9D9D9),
)

// Inter throughout.
private val Inter = FontFamily(
    Font(R.font.inter, FontWeight.Normal),
    Font(R.font.inter, FontWeight.Medium),
    Font(R.font.inter, FontWeight.SemiBold),
    Font(R.font.inter, FontWeight.Bold),
)

// Drops the extra font padding so text sits tightly within its line height.
private val DensePlatformStyle = PlatformTextStyle(includeFontPadding = false)

/**
 * Both numbers are sp values, so factionText(14, 18) gives 14sp text on an 18sp line at Normal
 * weight; the zero letter spacing replaces Material's per-role tracking.
 */
private fun factionText(
    size: Int,
    line: Int,
    weight: FontWeight = FontWeight.Normal,
) = TextStyle(
    fontFamily = Inter,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = line.sp,
    letterSpacing = 0.sp,
    platformStyle = DensePlatformStyle,
)

/**
 * Roles not listed here, displayMedium and displaySmall, keep Material's default styles and so do
 * not use Inter.
 */
private val FactionTypography = Typography(
    displayLarge = factionText(30, 32, FontWeight.SemiBold),

    headlineLarge = factionText(24, 27, FontWeight.SemiBold),
    headlineMedium = factionText(20, 23, FontWeight.SemiBold),
    headlineSmall = factionText(18, 21, FontWeight.SemiBold),

    titleLarge = factionText(17, 20, FontWeight.SemiBold),
    titleMedium = factionText(14, 17, FontWeight.SemiBold),
    titleSmall = factionText(13, 16, FontWeight.Medium),

    bodyLarge = factionText(14, 18),
    bodyMedium = factionText(13, 16),
    bodySmall = factionText(11, 14),

    labelLarge = factionText(12, 14, FontWeight.Medium),
    labelMedium = factionText(10, 12, FontWeight.Medium),
    labelSmall = factionText(9, 11, FontWeight.Medium),
)

@Composable
fun FactionTheme(content: @Composable () -> Unit) {
    // FactionColors is passed whatever the system dark setting is, so composables inside always
    // see the light palette.
    MaterialTheme(
        colorScheme = FactionColors,
        typography = FactionTypography,
        content = content,
    )
}
