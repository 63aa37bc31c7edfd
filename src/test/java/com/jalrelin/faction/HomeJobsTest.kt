package com.jalrelin.faction

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalrelin.faction.data.FollowStore
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.stub.Post
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement

/** Start, the home feed and the business screen, driven from MainActivity against the stub. */
@RunWith(AndroidJUnit4::class)
class HomeJobsTest {
    // Runs before the activity starts: reseeds the stub, forgets the last test's feed, gives the
    // empty-feed and stopped-server tests their stub, and stops the clock (the story timer never
    // lets Compose idle), so each test moves time itself.
    @get:Rule(order = 0) val stubRule = TestRule { base, d ->
        StubHarness.rule().apply(object : Statement() {
            override fun evaluate() {
                LiveFactionData.posts.clear()
                LiveFactionData.memberCity = ""
                compose.mainClock.autoAdvance = false
                if (d.methodName.startsWith("emptyFeed")) StubHarness.emptyFeed()
                if (d.methodName.startsWith("failedLoad")) StubHarness.answering = false
                if (d.methodName.startsWith("merchant")) addRustansStory()
                base.evaluate()
            }
        }, d)
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** A second story at Rustan's in other letter case, which belongs on the same business page. */
    private fun addRustansStory() = StubHarness.stub.let { stub ->
        synchronized(stub) {
            val first = stub.posts.first { it.merchant == "Rustan's" }
            stub.posts += Post(900, stub.memberNamed("Carlos Diaz")!!.id, "RUSTAN'S", "Cutting board", 350000, "PHP",
                Instant.now(), Instant.now().minus(Duration.ofHours(60)), first.image, "image/jpeg", null)
        }
    }

    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.mainClock.advanceTimeByFrame()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lets the app take in what just happened (a tap, a reply), then moves the clock by ms. */
    private fun tick(ms: Long = 1_000) {
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(ms)
    }

    /** Moves the clock a frame at a time until text is on screen, for at most ms. */
    private fun advanceUntilShown(text: String, ms: Long): Boolean {
        val end = compose.mainClock.currentTime + ms
        while (compose.mainClock.currentTime < end) {
            if (isShown(text)) return true
            compose.mainClock.advanceTimeByFrame()
        }
        return isShown(text)
    }

    /** The one on screen among the pager's composed pages. */
    private fun shown(description: String): SemanticsNodeInteraction {
        val all = compose.onAllNodesWithContentDescription(description)
        return (0 until all.fetchSemanticsNodes().size).map { all[it] }.first { it.isDisplayed() }
    }

    private fun shownText(text: String): SemanticsNodeInteraction {
        val all = compose.onAllNodesWithText(text)
        return (0 until all.fetchSemanticsNodes().size).map { all[it] }.first { it.isDisplayed() }
    }

    private fun isShown(text: String) = compose.onAllNodesWithText(text).let { all ->
        (0 until all.fetchSemanticsNodes().size).any { all[it].isDisplayed() }
    }

    @Test
    fun startRegistersOnceLoadsTheFeedAndEveryTabOpens() {
        waitForText("Chef knife set")
        val token = compose.activity.getSharedPreferences("faction_session", 0).getString("token", null)
        assertEquals(StubHarness.stub.lastRegistered!!.id, StubHarness.stub.tokens[token])
        assertEquals(1, StubHarness.stub.members.count { it.name == "Sam Rivera" })
        compose.onNodeWithContentDescription("Post").performClick()
        tick()
        compose.onNodeWithText("New purchase story").assertIsDisplayed()
        for (tab in listOf("City", "Assets", "Settings", "Home")) {
            compose.onNodeWithContentDescription(tab).performClick()
            tick()
        }
        assertTrue(isShown("Chef knife set"))
        // Home tapped on Home pauses the stories, and tapped again resumes them.
        compose.onNodeWithContentDescription("Home").performClick()
        tick()
        compose.onNodeWithContentDescription("Resume playback").assertIsDisplayed()
        compose.onNodeWithContentDescription("Home").performClick()
        tick()
        compose.onNodeWithContentDescription("Resume playback").assertDoesNotExist()
    }

    @Test
    fun feedShowsStoriesDetailsTimerPauseAndViews() {
        FollowStore(compose.activity).apply {
            follow("Liza Gomez")
            keepFollowing("Liza Gomez", System.currentTimeMillis() - Duration.ofDays(10).toMillis())
        }
        waitForText("Chef knife set")
        shownText("Liza Gomez").assertIsDisplayed()
        shownText("Rustan's").assertIsDisplayed()
        compose.onNodeWithText(" · ₱12,500.00 · 1 hour ago").assertIsDisplayed()
        // A followed member's story that stays 1.5 s renews the follow.
        tick(1_600)
        assertEquals(60, FollowStore(compose.activity).daysUntilExpiry("Liza Gomez"))
        // Details opens the receipt card and closes it again.
        shownText("Details").performClick()
        tick()
        compose.onNodeWithText("No bank verification").assertIsDisplayed()
        compose.onAllNodesWithText("Illustrative purchase").assertCountEquals(0)
        shownText("Details").performClick()
        tick()
        compose.onNodeWithText("No bank verification").assertDoesNotExist()
        // After its 10 s the next story shows, and after the last the first comes back.
        assertTrue(advanceUntilShown("MacBook Air", 10_000))
        for (item in listOf("Weekly groceries", "Chickenjoy bucket", "Three novels", "Chef knife set")) {
            tick(9_000)
            assertTrue(item, !isShown(item))
            assertTrue(item, advanceUntilShown(item, 2_000))
        }
        // Tapping the image pauses the story (play icon) and tapping again resumes it.
        tick()
        shown("Liza Gomez purchase").performClick()
        tick()
        compose.onNodeWithContentDescription("Resume playback").assertIsDisplayed()
        tick(15_000)
        assertTrue(isShown("Chef knife set"))
        shown("Liza Gomez purchase").performClick()
        tick()
        compose.onNodeWithContentDescription("Resume playback").assertDoesNotExist()
        assertTrue(advanceUntilShown("MacBook Air", 10_000))
    }

    @Test
    fun railAvatarOpensTheProfile() {
        waitForText("Chef knife set")
        shown("Paolo Reyes").performClick()
        tick()
        compose.onNodeWithText("Chef knife set").assertDoesNotExist()
        waitForText("Paolo Reyes")
    }

    @Test
    fun merchantOpensTheBusinessScreenAndBackReturns() {
        waitForText("Chef knife set")
        shownText("Rustan's").performClick()
        tick()
        compose.onNodeWithText("BUSINESS PROFILE").assertIsDisplayed()
        compose.onNodeWithText("2 public purchase stories").assertIsDisplayed()
        compose.onAllNodesWithText("MacBook Air").assertCountEquals(0)
        compose.onNodeWithText("‹").performClick()
        tick()
        assertTrue(isShown("Chef knife set"))
    }

    @Test
    fun emptyFeedOffersToCreateAStoryThatOpensPost() {
        waitForText("Every purchase\nhas a story.")
        compose.onNodeWithText("Create a purchase story").performClick()
        tick()
        compose.onNodeWithText("New purchase story").assertIsDisplayed()
    }

    @Test
    fun failedLoadShowsTheErrorAndRetryFillsTheFeed() {
        waitForText("Faction is unavailable")
        StubHarness.answering = true
        compose.onNodeWithText("Retry connection").performClick()
        tick()
        waitForText("Chef knife set")
        compose.onNodeWithText("Retry connection").assertDoesNotExist()
    }
}
