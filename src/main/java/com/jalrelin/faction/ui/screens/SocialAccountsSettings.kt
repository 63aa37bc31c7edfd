/*
 * Shows a settings screen where the member edits their Instagram and TikTok handles, starting from
 * the values held in LiveFactionData. Each card's button passes its platform key and the current
 * text to the local save helper, which calls FactionApi.saveSocialHandle in a coroutine tied to
 * this composition. One shared savingPlatform state disables both buttons while any save runs and
 * picks which button shows "Saving…". The result appears below the cards as either a success
 * message or an error, and a fixed note explains how handle changes are tracked.
 */
package com.jalrelin.faction.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrelin.faction.R
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.data.saveSocialHandle
import com.jalrelin.faction.ui.components.FactionField
import kotlinx.coroutines.launch

@Composable
fun SocialAccountsSettings(onBack: () -> Unit) {
    // The context is captured here so the save coroutine can pass it to saveSocialHandle.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The fields are seeded from LiveFactionData only on first composition, because remember has
    // no keys; after that, user edits persist across recompositions and later changes to
    // LiveFactionData do not reset them.
    var instagramHandle by remember { mutableStateOf(LiveFactionData.memberInstagramHandle) }
    var tiktokHandle by remember { mutableStateOf(LiveFactionData.memberTikTokHandle) }
    // Holds "instagram" or "tiktok" while that save is running and null otherwise, so a second
    // save cannot start until the first one finishes.
    var savingPlatform by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // Both texts are cleared before launching, so an old success or error never stays next to a
    // new attempt.
    fun save(platform: String, handle: String) {
        savingPlatform = platform
        error = null
        message = null
        scope.launch {
            // runCatching turns any thrown failure into the onFailure branch instead of crashing
            // the screen; for "instagram", replaceFirstChar yields the message "Instagram saved.
            // Handle is unverified."
            runCatching { FactionApi.saveSocialHandle(platform, handle, context) }
                .onSuccess { message = "${platform.replaceFirstChar { it.uppercase() }} saved. Handle is unverified." }
                .onFailure { error = it.message ?: "Unable to save account" }
            // This runs after either outcome, which re-enables both buttons and restores their
            // normal labels.
            savingPlatform = null
        }
    }

    // verticalScroll together with imePadding keeps the fields reachable when the soft keyboard
    // covers the lower part of the screen.
    Column(
        Modifier.fillMaxSize().background(Color(0xFFF5F6FA)).verticalScroll(rememberScrollState()).imePadding().padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(18.dp),
        ) {
            Text("Your social accounts", color = Color(0xFF172239), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Handles are public. They can change without changing your Faction profile.",
                color = Color(0xFF7B879A), fontSize = 12.sp, lineHeight = 19.sp,
            )
        }
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(17.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                Image(painter = painterResource(R.drawable.ic_instagram), contentDescription = "Instagram", modifier = Modifier.size(21.dp))
                Text("INSTAGRAM", color = Color(0xFF606AC1), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
            }
            FactionField("Instagram handle", instagramHandle, {
                // Only leading whitespace is removed, so trailing spaces stay in the handle.
                // take(30) caps the length: a pasted 35-character handle keeps only its first 30
                // characters.
                instagramHandle = it.trimStart().take(30)
            }, Modifier.fillMaxWidth(), "username")
            // Only the current text of this field is sent, not the TikTok field.
            Button(
                onClick = { save("instagram", instagramHandle) },
                enabled = savingPlatform == null,
                modifier = Modifier.fillMaxWidth().height(47.dp),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF202B47)),
            ) {
                // During a TikTok save, this button is disabled but keeps its "Save Instagram"
                // label.
                Text(if (savingPlatform == "instagram") "Saving…" else "Save Instagram", fontWeight = FontWeight.SemiBold)
            }
        }
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(17.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                Image(painter = painterResource(R.drawable.ic_tiktok), contentDescription = "Tiktok", modifier = Modifier.size(21.dp))
                Text("TIKTOK", color = Color(0xFF606AC1), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
            }
            FactionField("TikTok handle", tiktokHandle, {
                // Uses the same trimming as the Instagram field, with a 24-character cap.
                tiktokHandle = it.trimStart().take(24)
            }, Modifier.fillMaxWidth(), "username")
            Button(
                onClick = { save("tiktok", tiktokHandle) },
                enabled = savingPlatform == null,
                modifier = Modifier.fillMaxWidth().height(47.dp),
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF202B47)),
            ) {
                Text(if (savingPlatform == "tiktok") "Saving…" else "Save TikTok", fontWeight = FontWeight.SemiBold)
            }
        }
        // After a save, at most one of these two texts is set, because both are cleared at the
        // start and only one of onSuccess or onFailure runs.
        error?.let { Text(it, color = Color(0xFFAE3535), fontSize = 12.sp) }
        message?.let { Text(it, color = Color(0xFF466A56), fontSize = 12.sp) }
        Column(Modifier.fillMaxWidth().background(Color(0xFFECEFF7), RoundedCornerShape(16.dp)).padding(16.dp)) {
            Text("How username changes work", color = Color(0xFF202E48), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Faction keeps a permanent person ID and records previous handles. A platform-connected account can be matched using its stable Instagram or TikTok account ID. Until that connection is authorized, entered handles stay unverified and must be updated manually.",
                color = Color(0xFF718097), fontSize = 12.sp, lineHeight = 18.sp,
            )
        }
    }
}
