/*
 * Checks the details that Settings opens, driving MainActivity against the stub: the profile form,
 * the private-by-default toggle, social handles, origin country, labels and the information pages.
 * Each test first calls open, which waits until the app has loaded the member the stub registered
 * last, steps the clock past Home by hand, and taps a row. Saved values are read back from that
 * stub member through me, and StubHarness.answering = false makes a save fail so the test can see
 * the form stay open.
 */
package com.jalrelin.faction

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.ui.screens.FactionSettingDetail
import java.time.LocalDate
import java.time.Period
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The details Settings opens, driven from MainActivity against the stub. */
@RunWith(AndroidJUnit4::class)
class SettingsJobsTest {
    /**
     * Order 0 prepares the stub before the order-1 rule launches the app.
     */
    @get:Rule(order = 0) val stubRule = StubHarness.rule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read on every access, so it reflects the stub's record after each save; !! fails if no
     * member was registered.
     */
    private val me get() = StubHarness.stub.lastRegistered!!

    private fun waitFor(timeout: Long = 20_000, condition: () -> Boolean) = compose.waitUntil(timeout) { condition() }
    private fun waitText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Editable fields are indexed in screen order, so an index means something different on each
     * detail.
     */
    private fun field(index: Int): SemanticsNodeInteraction = compose.onAllNodes(hasSetTextAction())[index]
    /**
     * performScrollTo throws outside a scrollable container, so its failure is ignored and the
     * click happens either way.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** Waits for the registered member to load, then opens a Settings row; Home's stories never idle, so the clock is stepped by hand until Settings shows. */
    private fun open(row: String) {
        // Matching id and name ensures the screens show this run's member before Settings opens.
        waitFor { StubHarness.stub.lastRegistered?.let { it.id == LiveFactionData.selfMemberId && it.name == LiveFactionData.memberName } == true }
        // As in the other screen tests, the clock is stepped by hand until Home has left the
        // screen.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.mainClock.advanceTimeBy(1_000)
        compose.mainClock.autoAdvance = true
        waitText(row)
        tap(row)
    }

    // The gender picker's six rows need a phone-sized screen; Robolectric's default is 470dp tall.
    @Test @Config(qualifiers = "h800dp")
    fun profileFormSavesOnTheStubAndTheProfileShowsIt() {
        open("Profile & account")
        // The form opens filled with the stub member's stored values.
        field(0).assertTextContains("Sam Rivera"); field(3).assertTextContains("Manila")
        // A blank name disables Save.
        field(0).performTextReplacement(" ")
        compose.onNodeWithText("Save changes").assertIsNotEnabled()
        // Fields 0 to 4 take name, legal name, occupation, city and birth date, in that order.
        listOf("Ana Cruz", "Ana Maria Cruz", "Designer", "Cebu City", "1990-01-01").forEachIndexed { i, v -> field(i).performTextReplacement(v) }
        tap("Select gender"); compose.onNodeWithText("Non-binary").performClick()
        tap("Save changes")
        waitText("PROFILE")
        with(me) { assertEquals(listOf("Ana Cruz", "Ana Maria Cruz", "Designer", "Cebu City", "1990-01-01", "Non-binary"), listOf(name, legalName, occupation, city, birthDate, gender)) }

        // Tapping the current gender reopens the picker, and Clear empties it.
        tap("Profile & account"); tap("Non-binary"); compose.onNodeWithText("Clear").performClick()
        StubHarness.answering = false
        tap("Save changes")
        // After a failed save the form stays open, with "Personal details" still shown.
        waitText("Faction is unavailable"); compose.onNodeWithText("Personal details").assertExists()
        StubHarness.answering = true
        tap("Save changes")
        waitFor { me.gender.isEmpty() }

        waitText("PROFILE"); compose.onNodeWithContentDescription("Your profile").performClick()
        val age = Period.between(LocalDate.parse("1990-01-01"), LocalDate.now()).years
        // The bio shows the whole-year age, occupation and city just saved.
        waitText("${age}yo Designer in Cebu City"); waitText("Ana Cruz")
    }

    @Test
    fun privateByDefaultIsKeptLocallyAndSent() {
        open("Privacy & visibility")
        compose.onNode(isToggleable()).performClick().assertIsOff()
        // The stub receives the setting as false.
        waitFor { me.settings["private_by_default"] == false }
        // The default true means a missing preference key would fail this check.
        assertFalse(compose.activity.getSharedPreferences("faction_capture", Context.MODE_PRIVATE).getBoolean("private_by_default", true))
    }

    @Test
    fun socialHandlesAreSavedAndShownOnTheProfile() {
        open("Social accounts")
        // The leading @ and trailing space are stripped before saving: "@my.handle " is stored as
        // "my.handle".
        field(0).performTextReplacement("@my.handle "); tap("Save Instagram")
        waitText("Instagram saved. Handle is unverified."); assertEquals("my.handle", me.social["instagram"])
        field(1).performTextReplacement("@my.tok "); tap("Save TikTok")
        waitFor { me.social["tiktok"] == "my.tok" }
        compose.onNodeWithText("←").performClick()
        compose.onNodeWithContentDescription("Your profile").performClick()
        waitText("About"); tap("About")
        // The profile's About tab shows both handles with the @ added back.
        waitText("@my.handle"); waitText("@my.tok")
    }

    @Test
    fun originCountryIsPickedFilteredSavedAndCleared() {
        open("Origin country")
        waitText("🇦🇫")
        // The filter keeps countries whose names contain the typed text, regardless of case, so
        // Afghanistan's row goes away.
        field(0).performTextReplacement("phil")
        waitText("🇵🇭"); assertEquals(0, compose.onAllNodesWithText("Afghanistan").fetchSemanticsNodes().size)
        tap("Philippines"); tap("Save origin country")
        // The stub stores the two-letter code while the profile shows the country name.
        waitText("PROFILE"); compose.onNodeWithText("Philippines").assertExists(); assertEquals("PH", me.originCountry)
        tap("Philippines"); tap("Clear"); tap("Save origin country")
        // Clearing saves an empty code, and the profile falls back to its placeholder.
        waitText("Where you come from"); assertEquals("", me.originCountry)
    }

    @Test
    fun profileLabelsAreSavedAndShownAsPills() {
        open("Profile labels")
        tap("HIRING"); tap("DATING"); tap("Save labels")
        // Labels are stored in the order they were tapped.
        waitFor { me.labels == listOf("HIRING", "DATING") }
        waitText("PROFILE"); compose.onNodeWithContentDescription("Your profile").performClick()
        waitText("HIRING"); waitText("DATING")
    }

    @Test
    fun informationPagesShowTheirTextsAndTheVersion() {
        open("Data & permissions"); waitText("Transaction sources"); compose.onNodeWithText("←").performClick()
        tap("Security"); waitText("Device-bound development session"); compose.onNodeWithText("←").performClick()
        tap("About Faction"); waitText("FACTION · All of us")
        // A title the details do not know falls through to the version line.
        compose.runOnUiThread { compose.activity.setContent { FactionSettingDetail("Help") {} } }
        // Version line read from BuildConfig.VERSION_NAME.
        waitText("Version ${BuildConfig.VERSION_NAME}")
    }
}
