package com.jalrelin.faction

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalrelin.faction.data.LiveFactionData
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The README's start command (not a test of its own): starts the stub Faction API on this machine,
 * launches MainActivity under Robolectric, the app's host here, against it, and prints the texts
 * of the first screen once the feed has loaded.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule(order = 0) val stub = StubHarness.rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("Faction API stub listening at ${StubHarness.stub.origin}")
        rule.waitUntil(30_000) { LiveFactionData.posts.isNotEmpty() && LiveFactionData.memberName.isNotBlank() }
        rule.waitForIdle()
        println("Signed in as ${LiveFactionData.memberName} (${LiveFactionData.memberCity}); the first screen shows:")
        fun show(node: SemanticsNode) {
            val words = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            if (!words.isNullOrBlank()) println("  $words")
            node.children.forEach(::show)
        }
        show(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
