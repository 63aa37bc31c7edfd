/*
 * Draws one entry of items as a full-width white row, with a fixed-width label column followed by
 * the value filling the rest. Instagram and TikTok keys get an icon beside the label. Tapping the
 * row opens a profile address built from the matching handle on pub through uri, and this happens
 * only for those two keys.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.R
import com.jalrelin.faction.data.PublicMember

// One label/value row of the profile's about list; social rows open the member's profile.
private class ProfileAboutRow(
    private val items: List<Pair<String, String>>,
    private val uri: UriHandler,
    private val pub: PublicMember
) {
    /**
     * The index i must lie within items, otherwise items[i] throws IndexOutOfBoundsException.
     */
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val (key, value) = items[i]
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .clickable {
                    // Only the two social keys react to a tap, and any other key falls through
                    // with no effect. The handle goes into the address unchanged, so a handle of
                    // abc ends the Instagram address with /abc/.
                    when (key) {
                        "Instagram" -> uri.openUri("https://www.instagram.com/${pub.instagramHandle}/")
                        "TikTok"    -> uri.openUri("https://www.tiktok.com/@${pub.tiktokHandle}")
                    }
                }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 106dp label column keeps values lined up across rows whatever the label
            // length, with icon and label 6dp apart.
            Row(
                Modifier.width(106.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon appears only for the social keys, and the key doubles as the image's
                // content description.
                if (key == "Instagram" || key == "TikTok") {
                    Image(
                        painter = painterResource(if (key == "Instagram") R.drawable.ic_instagram else R.drawable.ic_tiktok),
                        contentDescription = key,
                        modifier = Modifier.size(16.dp)
                    )
                }
                Text(key, color = ProfileMuted, fontSize = 12.sp)
            }
            // weight(1f) gives the value all the width left after the 106dp label column and the
            // 16dp side padding.
            Text(value, color = ProfileInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
        }
    }
}
