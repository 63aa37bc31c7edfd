/*
 * Draws one public financial entry as a white, rounded, tappable row: a colored dot, the entry's
 * name and category, and a signed amount on the right. The entry's side string picks both the
 * colors and the sign. A tap opens the source link through the given UriHandler, but only when it
 * is a web address.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalrelin.faction.data.PublicFinancialEntry

@Composable
internal fun LazyItemScope.ProfileFinancialEntryItem(entry: PublicFinancialEntry, uriHandler: UriHandler) {
    // The whole row is the tap target, and the tap does nothing when sourceUrl rejects the link.
    // Padding comes after background and clickable, so the white card and the touch area include
    // the 14 dp inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(14.dp))
            .clickable { sourceUrl(entry.sourceUrl)?.let(uriHandler::openUri) }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is green only for side "asset"; every other value, "liability" included, shows
        // red.
        Box(
            modifier = Modifier
                .size(7.dp)
                .background(
                    if (entry.side == "asset") Color(0xFF3DA174) else Color(0xFFB95565),
                    CircleShape,
                ),
        )
        Spacer(Modifier.width(10.dp))
        // The weight gives this column the space left after the dot and the amount, so a long name
        // ellipsizes instead of pushing the amount out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = entry.name,
                color = ProfileInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            // Only the first character is capitalized: category "savings" shows as "Savings ·
            // Source ↗".
            Text(
                text = "${entry.category.replaceFirstChar { it.uppercase() }} · Source ↗",
                color = ProfileMuted,
                fontSize = 10.sp,
            )
        }
        // Sign and color are chosen separately. "liability" gets a true minus sign (U+2212) and
        // any other side gets "+", while green is kept for "asset" alone.
        Text(
            text = (if (entry.side == "liability") "\u2212" else "+") +
                formatProfileAmount(entry.currency, entry.amountMinor),
            color = if (entry.side == "asset") Color(0xFF21805A) else Color(0xFFAA4556),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Only a web link opens; a blank or other source gives null.
private fun sourceUrl(url: String): String? = url.trim().takeIf { it.startsWith("https://") || it.startsWith("http://") }
