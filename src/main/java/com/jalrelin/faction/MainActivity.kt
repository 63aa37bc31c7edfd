/*
 * Hosts the Compose App and copies plain-text shares into LiveFactionData.sharedText at launch and
 * on each new intent.
 */
package com.jalrelin.faction

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.jalrelin.faction.data.LiveFactionData

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeSharedText(intent)
        enableEdgeToEdge()
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent return it.
        setIntent(intent)
        takeSharedText(intent)
    }

    private fun takeSharedText(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            // A missing extra becomes empty and is skipped; longer text keeps its first 3000
            // characters.
            val text = (intent.getStringExtra(Intent.EXTRA_TEXT) ?: "").take(3000)
            if (text.isNotBlank()) LiveFactionData.sharedText = text
        }
    }
}
