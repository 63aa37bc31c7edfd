/*
 * Renders a rounded card holding an uppercase title above a BasicTextField, for labelled text
 * input. The caller owns the text: the field shows `value` and reports edits through
 * `onValueChange`, so typing only appears once the caller passes the new string back. The only
 * local state is a focus flag, which recolors the border and the title. A placeholder is overlaid
 * while the text is empty, and the colors come from private tokens at the end of the file.
 */
package com.jalrelin.faction.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FactionField(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    enabled: Boolean = true,
) {
    // Written by onFocusChanged on the text field and read by the border and the title, so
    // focusing the input restyles the whole card.
    var focused by remember { mutableStateOf(false) }
    // Clip comes before background so the Paper fill gets the rounded corners. The border reuses
    // the same 14dp shape and keeps its width, changing only color. Padding comes last, insetting
    // the content inside the border.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Paper)
            .border(
                width = 1.dp,
                color = if (focused) Accent.copy(alpha = 0.62f) else Color.Transparent,
                shape = RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // The title is shown uppercased, so "City" displays as "CITY".
        Text(
            text = title.uppercase(),
            color = if (focused) Accent else Muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.7.sp,
        )
        Spacer(Modifier.height(6.dp))
        // Single-line fields ask the keyboard for a Next action; multi-line fields keep the
        // default action.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            readOnly = false,
            singleLine = singleLine,
            textStyle = TextStyle(
                color = Ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = if (singleLine) ImeAction.Next else ImeAction.Default,
            ),
            cursorBrush = SolidColor(Accent),
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 24.dp)
                .onFocusChanged { focused = it.isFocused },
            decorationBox = { inner: @Composable () -> Unit ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // Only an exactly empty value shows the placeholder; a value of spaces hides
                    // it.
                    if (value.isEmpty()) {
                        // A blank placeholder falls back to the lowercased title, so title "City"
                        // shows "Enter city".
                        Text(
                            text = placeholder.ifBlank { "Enter ${title.lowercase()}" },
                            color = Muted.copy(alpha = 0.75f),
                            fontSize = 15.sp,
                        )
                    }
                    // Drawn after the placeholder in the same start-aligned Box, so the cursor and
                    // text sit on top of it.
                    inner()
                }
            },
        )
    }
}

// ── Shared color tokens ──────────────────────────────────────
private val Paper = Color(0xFFF2F4F8)
/**
 * Ink colors the typed text.
 */
private val Ink = Color(0xFF162039)
/**
 * Muted colors the unfocused title, and the placeholder at 75% alpha.
 */
private val Muted = Color(0xFF7C8799)
/**
 * Accent colors the cursor and the focused title, and the focus border at 62% alpha.
 */
private val Accent = Color(0xFF5E64D8)
