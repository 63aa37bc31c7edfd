/*
 * Drives the badge chooser, badge offers and confirmed agreements through MainActivity against the
 * stub, and checks the three-badge cap and badge decoding directly. Each UI test opens a Settings
 * row through openSettings, acts through Compose finders, then reads the stub's records
 * (lastRegistered, offers, engagements) to see what the app actually sent. Setting
 * StubHarness.answering to false partway through a test makes loads fail, which tests the error
 * and Retry paths. BadgeRulesTest calls openOffer and the data functions itself and yields inside
 * runBlocking until the launched save finishes.
 */
package com.jalrelin.faction

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.data.decodeIntentionBadges
import com.jalrelin.faction.data.saveIntentionBadges
import com.jalrelin.faction.stub.Engagement
import com.jalrelin.faction.stub.Offer
import com.jalrelin.faction.ui.screens.openOffer
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Badges, badge offers and confirmed agreements through MainActivity against the stub. */
// A tall screen, so every row of these lists is composed without scrolling.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class BadgesJobsTest {
    // No stories: Home's story autoplay would keep Compose from ever getting idle.
    @get:Rule(order = 0) val stubRule = object : ExternalResource() {
        // Rule order 0 runs before the activity rule, so the stub is reseeded and its feed emptied
        // before MainActivity starts its first load.
        override fun before() { StubHarness.reset(); StubHarness.emptyFeed() }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, so each read goes to StubHarness afresh and follows the stub that was
     * reset for this test.
     */
    private val stub get() = StubHarness.stub
    /**
     * This throws until some member has registered, so openSettings waits for registration before
     * any test reads it.
     */
    private val me get() = stub.lastRegistered!!

    /**
     * waitUntil fails the test if the condition is still false after 20 seconds.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) { condition() }
    /**
     * This returns false when no node matches, where onNodeWithText would throw; that lets it
     * serve both as a wait condition and as an assertion.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = waitFor { shows(text) }
    /**
     * The click needs exactly one node with this text and fails on zero or several.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /** Scrolls the screen's list until a node matching this is composed and shown. */
    private fun seek(matcher: SemanticsMatcher) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher)
    /** The Add or Remove control of one catalog row. */
    private fun rowButton(badge: String, label: String) = (hasText(label) and hasAnyAncestor(hasText(badge))).let { seek(it); compose.onNode(it) }
    /**
     * The test tag sits on a container, so this finds the editable node inside the tagged
     * container.
     */
    private fun field(key: String) = compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(key)))

    private fun openSettings(row: String) {
        // This waits until the stub's latest registration is the app's own member, so the screens
        // and `me` refer to the same member.
        waitFor { stub.lastRegistered?.id == LiveFactionData.selfMemberId }
        compose.onNodeWithContentDescription("Settings").performClick()
        waitText(row)
        compose.onNodeWithText(row).performClick()
    }

    @Test
    fun chooseOrderAndSaveBadges() {
        openSettings("Badges")
        waitText("Mentor")
        compose.onNode(hasSetTextAction()).performTextInput("work")
        // The filter "work" keeps "Open to work" and "Hiring" and hides "Mentor".
        waitText("Open to work"); assertTrue(shows("Hiring")); assertFalse(shows("Mentor"))
        compose.onNode(hasSetTextAction()).performTextInput("zz")
        waitText("No badges matched your search.")
        compose.onNode(hasSetTextAction()).performTextClearance()
        // Three adds reach the cap, which the header shows as 3/3.
        listOf("Mentor", "Investor", "Travel buddy").forEach { rowButton(it, "Add").performClick() }
        waitText("3/3"); assertTrue(shows("Slot #3  Travel buddy"))
        // A fourth badge: Add is off, and tapping the row is refused without a request.
        rowButton("Hiring", "Add").assertIsNotEnabled()
        tap("Hiring")
        waitText("Remove one of your current badges first")
        // Nothing has been saved yet, because adding only changes the screen's selection and the
        // refused tap sends nothing.
        assertTrue(me.badgeIds.isEmpty())
        // Display order: Mentor moves down below Investor; Travel buddy is removed.
        seek(hasText("Display order")); compose.onAllNodesWithText("↓")[0].performClick()
        waitText("Slot #1  Investor")
        rowButton("Travel buddy", "Remove").performClick()
        waitText("2/3")
        compose.onNodeWithText("Save badges").performClick()
        waitText("Badges saved")
        // The order is now Investor then Mentor, and Travel buddy is gone, so the saved ids read
        // [5, 4].
        assertEquals(listOf(5, 4), me.badgeIds)
        // A failed load says why and offers a retry.
        compose.onNodeWithContentDescription("Back").performClick()
        StubHarness.answering = false
        compose.onNodeWithText("Badges").performClick()
        waitText("Retry")
        assertTrue(shows("Faction is unavailable"))
        StubHarness.answering = true
        compose.onNodeWithText("Retry").performClick()
        // After Retry the saved order loads again, with Mentor in the second slot.
        waitText("Slot #2  Mentor")
    }

    @Test
    fun publishOwnOfferAndAcceptAnothersOffer() {
        openSettings("Badges")
        // Tapping a badge saves it as chosen and opens its (empty) offer.
        waitText("Open to dating"); tap("Open to dating")
        waitText("TITLE *")
        assertEquals(listOf(1), me.badgeIds)
        mapOf("title" to "Sunset walk", "starts_at" to "2025-09-01 18:00", "timezone" to "Asia/Manila", "venue" to "Baywalk")
            .forEach { (key, value) -> seek(hasTestTag(key)); field(key).performTextInput(value) }
        compose.onNodeWithText("Save draft").performClick()
        waitText("Draft saved")
        // single also asserts that exactly one offer by this member exists in the stub.
        val offer = stub.offers.single { it.memberId == me.id }
        assertEquals("draft", offer.status); assertEquals("Baywalk", offer.fields.getString("venue"))
        // The saved draft reloads, and Publish is off until it has.
        waitFor { compose.onAllNodes(hasText("Publish") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Publish").performClick()
        waitText("Offer published")
        assertEquals("published", offer.status); assertEquals("Sunset walk", offer.title)

        // Maria's published offer, from the badge pill on her profile (her ranking row names it).
        stub.memberNamed("Maria Santos")!!.labels.clear()
        // Two Backs leave the offer form and the badges screen, and the City tab then lists Maria.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("City").performClick()
        waitText("Maria Santos")
        compose.onNodeWithText("Maria Santos").performClick()
        // Her ranking row shows the pill at once; it opens her offer once her profile has loaded.
        waitFor { compose.onAllNodes(hasText("Nurse", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Open to dating").performClick()
        waitText("Coffee date")
        seek(hasText("Bo's Coffee, BGC"))
        seek(hasTestTag("message")); field("message").performTextInput("Saturday works")
        compose.onNodeWithText("Accept offer").performClick()
        waitText("Offer accepted")
        // Accepting must have created exactly one engagement, and it must carry the typed message.
        val engagement = stub.engagements.single()
        assertEquals(me.id, engagement.accepterId); assertEquals("Saturday works", engagement.answers.getString("message"))
        // Filled now: the values stay, read-only, and there is nothing left to accept.
        waitText("FILLED")
        // Once the offer is filled, her values stay readable but the accept action is gone.
        seek(hasText("Bo's Coffee, BGC")); assertFalse(shows("Accept offer"))
    }

    @Test
    fun confirmedAgreementsCardsExpandAndErrors() {
        openSettings("Confirmed agreements")
        waitText("No confirmed offers yet")
        compose.onNodeWithContentDescription("Back").performClick()
        // The seeding happens under the stub's monitor, the same lock the other tests take when
        // they edit stub lists.
        synchronized(stub) {
            // Jake's badge-2 offer gets this member as accepter, so it appears as an employment
            // agreement.
            val jakes = stub.offers.single { it.badgeId == 2 }.apply { acceptedBy = me.id }
            val paolo = stub.memberNamed("Paolo Reyes")!!
            val mentoring = Offer(900, paolo.id, 4, "Code reviews", JSONObject().put("terms", "Two calls a month"), true).apply { acceptedBy = me.id }
            stub.offers += mentoring
            // Only this engagement carries an answer, which lets the expanded card be told apart
            // from the collapsed one.
            stub.engagements += Engagement(901, jakes, me.id, JSONObject().put("message", "Ready in August"), Instant.parse("2025-06-01T10:00:00Z"))
            stub.engagements += Engagement(902, mentoring, me.id, JSONObject(), Instant.parse("2025-06-02T10:00:00Z"))
        }
        compose.onNodeWithText("Confirmed agreements").performClick()
        waitText("Junior designer")
        listOf("EMPLOYMENT · CONFIRMED", "Jake Miller + ${me.name}", "Junior Designer · Miller Studio", "USD 4200 / month · Starts 2025-08-01",
            "GENERAL · CONFIRMED", "Code reviews", "Two calls a month").forEach { assertTrue(it, shows(it)) }
        // Answers stay hidden until the card is expanded.
        assertFalse(shows("Ready in August"))
        compose.onNodeWithText("Junior designer").performClick()
        waitText("Ready in August"); assertTrue(shows("ROLE TITLE")); assertTrue(shows("Hide agreed terms ▲"))
        compose.onNodeWithText("Junior designer").performClick()
        waitFor { !shows("Ready in August") }
        compose.onNodeWithContentDescription("Back").performClick()
        StubHarness.answering = false
        compose.onNodeWithText("Confirmed agreements").performClick()
        waitText("Faction is unavailable")
        // A failed load shows the error in place of the empty-state message.
        assertFalse(shows("No confirmed offers yet"))
    }
}

/** The rules the badges rest on: the three-badge cap and the badge payload's decoding. */
@RunWith(RobolectricTestRunner::class)
class BadgeRulesTest {
    @get:Rule(order = 0) val stubRule = StubHarness.rule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun threeBadgeCapOnOpeningAndSaving() = runBlocking {
        // These are plain state holders, passed as the badges screen would pass them.
        val chosen = mutableStateListOf(1, 2, 3)
        val error = mutableStateOf<String?>(null)
        val saving = mutableStateOf(false)
        val opened = mutableListOf<Int>()
        // A fourth badge is refused: nothing added, saved or opened.
        openOffer(chosen, this, error, saving, context, { opened += it }, 4)
        assertEquals("Remove one of your current badges first", error.value)
        assertEquals(listOf(1, 2, 3), chosen.toList()); assertFalse(saving.value); assertTrue(opened.isEmpty())
        // A chosen badge skips the cap: saved as is, then opened.
        openOffer(chosen, this, error, saving, context, { opened += it }, 2)
        assertNull(error.value); assertTrue(saving.value)
        // The save is launched in this runBlocking scope on its single thread, so the test yields
        // until saving turns false.
        while (saving.value) kotlinx.coroutines.yield()
        // Badge 2 was already chosen, so the list is saved unchanged as [1, 2, 3].
        assertEquals(listOf(2), opened); assertEquals(listOf(1, 2, 3), StubHarness.stub.lastRegistered!!.badgeIds)
        // Below three a new badge is added, saved and opened.
        chosen.remove(3)
        openOffer(chosen, this, error, saving, context, { opened += it }, 6)
        while (saving.value) kotlinx.coroutines.yield()
        // With 3 removed, 6 is appended, and [1, 2] plus 6 gives [1, 2, 6].
        assertEquals(listOf(2, 6), opened); assertEquals(listOf(1, 2, 6), StubHarness.stub.lastRegistered!!.badgeIds)
        // The save itself refuses more than three or repeated ids before sending anything.
        listOf(listOf(1, 2, 3, 4), listOf(4, 4)).forEach { ids ->
            val failure = runCatching { FactionApi.saveIntentionBadges(ids, context) }.exceptionOrNull()
            assertEquals("Choose up to three different badges", failure?.message)
        }
        assertEquals(listOf(1, 2, 6), StubHarness.stub.lastRegistered!!.badgeIds)
    }

    @Test
    fun decodeIntentionBadgesSkipsNonObjectsAndDefaultsKind() {
        val decoded = decodeIntentionBadges(JSONObject("""{"catalog":[{"id":4,"name":"Mentor","category":"Growth"},"x",
            {"id":2,"name":"Hiring","category":"Work","kind":"employment"}],"selected_ids":[2,9]}"""))
        assertEquals(listOf(4, 2), decoded.catalog.map { it.id })
        assertEquals(listOf("general", "employment"), decoded.catalog.map { it.kind })
        // Selected ids are kept as sent, even 9, which has no catalog entry.
        assertEquals(listOf(2, 9), decoded.selectedIds)
        val empty = decodeIntentionBadges(JSONObject("{}"))
        // An empty object decodes to an empty catalog and an empty selection rather than failing.
        assertTrue(empty.catalog.isEmpty() && empty.selectedIds.isEmpty())
    }
}
