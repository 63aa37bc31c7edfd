package com.jalrelin.faction

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.data.humanProfileSubtitle
import com.jalrelin.faction.stub.Member
import com.jalrelin.faction.stub.Txn
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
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

/** The City leaderboard and picker, and people search, through MainActivity against the stub. */
@RunWith(AndroidJUnit4::class)
class CityJobsTest {
    // The app starts with the stub down, so no own city is known yet and the City tab waits for one.
    // No stories: Home's story autoplay would keep Compose from ever getting idle.
    @get:Rule(order = 0) val stubRule = object : ExternalResource() {
        override fun before() { StubHarness.reset(); StubHarness.emptyFeed(); LiveFactionData.posts.clear(); StubHarness.answering = false; LiveFactionData.memberCity = "" }
    }
    // Screen coroutines on a StandardTestDispatcher: one that resumes from an IO call goes on on the
    // main thread, as on a device. On the default UnconfinedTestDispatcher it went on on the IO
    // thread and could empty the people list while the list was being composed.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun cityTabPickerRankingAndProfile() {
        compose.onNodeWithContentDescription("City").performClick()
        waitFor("Find your city")
        // Once the profile loads, the member's own city (Manila) becomes the default city.
        StubHarness.answering = true
        runBlocking { FactionApi.refresh(ApplicationProvider.getApplicationContext()) }
        waitFor("Paolo Reyes")
        val paoloAge = Period.between(LocalDate.parse("1990-07-01"), LocalDate.now()).years
        listOf("Manila", "${paoloAge}yo Software engineer in Manila", "$64,990", "Open to dating", "+72%", "↓1")
            .forEach { assertTrue(it, shows(it)) }
        // Only verified spending ranks: Sam Rivera (the app's member) has none. Liza was not ranked a week ago, so she has no rank change.
        assertEquals(listOf("Paolo Reyes" to 0, "Liza Gomez" to 0, "Maria Santos" to -1), LiveFactionData.cityMembers.map { it.name to it.rankChange })
        // Houston's one member has only an unverified purchase, so Houston has no ranking.
        synchronized(StubHarness.stub) {
            StubHarness.stub.members += Member(900, "Hana Ito", "Houston", "Pilot")
            StubHarness.stub.transactions += Txn(901, 900, "H-E-B", "Groceries", 5000, "USD", "manual", "Manual", "", Instant.now(), false)
        }
        // Picker: "Hou" filters out the loaded Austin and, after the debounce, adds Houston from the wider search.
        compose.onNodeWithContentDescription("Choose city").performClick()
        waitFor("Austin")
        compose.onNode(hasSetTextAction()).performTextInput("Hou")
        waitFor("Houston")
        assertFalse(shows("Austin"))
        compose.onNodeWithText("Houston").performClick()
        waitFor("No ranking data yet")
        compose.onNodeWithContentDescription("Choose city").performClick()
        waitFor("Austin")
        compose.onNodeWithText("Austin").performClick()
        waitFor("Jake Miller")
        listOf("$2,586", "+3%", "Hiring", "Carlos Diaz").forEach { assertTrue(it, shows(it)) }
        // Emma Johnson's one purchase is unverified.
        assertEquals(listOf("Jake Miller", "Carlos Diaz"), LiveFactionData.cityMembers.map { it.name })
        compose.onNodeWithText("Jake Miller").performClick()
        waitFor("City rank")
    }

    @Test
    fun peopleSearchPagesAndOpensProfile() {
        StubHarness.answering = true
        // 62 divers: one page of 60 and a second page of 2.
        synchronized(StubHarness.stub) { repeat(62) { StubHarness.stub.members += Member(1000L + it, "Zed Diver %02d".format(it + 1), "Cebu City", "Diver") } }
        compose.onNodeWithContentDescription("City").performClick()
        compose.onNodeWithContentDescription("Open menu").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("diver")
        waitFor("Zed Diver 01")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(59)
        compose.waitUntil(20_000) { LiveFactionData.directoryPeople.size == 62 }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(61)
        waitFor("Zed Diver 62")
        assertEquals(62, LiveFactionData.directoryPeople.map { it.id }.distinct().size)
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("xyzzy")
        waitFor("No matching people")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Nurse")
        waitFor("Maria Santos")
        compose.onNodeWithText("Maria Santos").performClick()
        // Her city in the bio closes the profile and the search onto the City tab's Manila ranking.
        val bio = "${Period.between(LocalDate.parse("1994-03-12"), LocalDate.now()).years}yo Nurse in Manila"
        waitFor(bio)
        compose.onNodeWithText(bio).performClick()
        waitFor("Paolo Reyes")
        assertTrue(shows("$64,990"))
    }
}

/** The rules the city and people search rest on: the profile subtitle, the ranking parser and the paged directory. */
@RunWith(RobolectricTestRunner::class)
class CityRulesTest {
    @Test
    fun humanProfileSubtitleAgeBoundsAcronymsAndBlankParts() {
        assertEquals("30yo Software engineer in Austin", humanProfileSubtitle(30, " Software   Engineer ", " Austin "))
        assertEquals("1yo in Austin", humanProfileSubtitle(1, "", "Austin"))
        assertEquals("125yo", humanProfileSubtitle(125, "", ""))
        assertEquals("In Austin", humanProfileSubtitle(126, "", "Austin"))
        assertEquals("In Austin", humanProfileSubtitle(0, " ", "Austin"))
        assertEquals("Senior AI engineer at IBM", humanProfileSubtitle(null, "Senior AI ENGINEER at IBM", ""))
        assertEquals("nurse RN", humanProfileSubtitle(null, "nurse RN", " "))
        assertEquals("", humanProfileSubtitle(null, "", ""))
    }

    @Test
    fun setRankingsFormatsRowsAndDefaultsMissingKeys() {
        LiveFactionData.setRankings(JSONObject("""{"illustrative":true,"members":[
            {"id":7,"name":"Ana","avatar_url":"https://a/ana.jpg","age":30,"occupation":"Software Engineer","city":"New York City",
             "spent_minor":123456,"value_minor":1,"increase":5,"rank_delta":2,"intention":"Hiring"},
            "not a member",
            {"name":"Bo","age":126,"value_minor":5000,"increase":-3,"rank_delta":-1,"intention":null},
            {"name":"Cy","intention":"null"}]}"""))
        assertTrue(LiveFactionData.illustrativeRankings)
        val (ana, bo, cy) = LiveFactionData.cityMembers.toList()
        assertEquals(listOf(1, 3, 4), listOf(ana.rank, bo.rank, cy.rank))
        assertEquals("30yo Software engineer in New York", ana.subtitle)
        assertEquals(listOf("$1,235", "https://a/ana.jpg", 5, 2, "Hiring"), listOf(ana.spent, ana.avatarUrl, ana.increase, ana.rankChange, ana.intention))
        assertEquals(listOf("", "$50", -3, -1), listOf(bo.subtitle, bo.spent, bo.increase, bo.rankChange))
        assertNull(bo.intention)
        assertEquals(listOf("$0", 0, 0, null), listOf(cy.spent, cy.increase, cy.rankChange, cy.intention))
        assertEquals(7L, LiveFactionData.memberIds["Ana"])
        assertEquals(0L, LiveFactionData.memberIds["Cy"])
        LiveFactionData.setRankings(JSONObject("{}"))
        assertFalse(LiveFactionData.illustrativeRankings)
        assertTrue(LiveFactionData.cityMembers.isEmpty())
    }

    @Test
    fun setDirectoryPagesWithoutDuplicates() {
        LiveFactionData.setDirectory(JSONObject("""{"people":[{"id":1,"name":"Ana","age":0,"birth_date":null},{"id":2,"name":"Bo","age":41}],
            "has_more":true,"next_offset":60}"""), true)
        assertEquals(listOf(1L, 2L), LiveFactionData.directoryPeople.map { it.id })
        assertEquals(listOf(null, 41), LiveFactionData.directoryPeople.map { it.age })
        assertEquals("", LiveFactionData.directoryPeople[0].birthDate)
        assertTrue(LiveFactionData.directoryHasMore)
        assertEquals(60, LiveFactionData.directoryNextOffset)
        // A later page is appended, skipping people already listed; without next_offset the count follows.
        LiveFactionData.setDirectory(JSONObject("""{"people":[{"id":2,"name":"Bo"},{"id":3,"name":"Cy"}]}"""), false)
        assertEquals(listOf(1L, 2L, 3L), LiveFactionData.directoryPeople.map { it.id })
        assertFalse(LiveFactionData.directoryHasMore)
        assertEquals(3, LiveFactionData.directoryNextOffset)
        assertEquals(3L, LiveFactionData.memberIds["Cy"])
        LiveFactionData.setDirectory(JSONObject("{}"), true)
        assertTrue(LiveFactionData.directoryPeople.isEmpty())
        assertEquals(0, LiveFactionData.directoryNextOffset)
    }
}
