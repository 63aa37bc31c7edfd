/*
 * Drives MainActivity under Robolectric against the stub server to check a member's profile:
 * opening it from the story rail, following, sharing, its tabs and the city link. It also adds a
 * public financial entry on the member's own profile, and makes two direct checks of
 * formatProfileAmount and LiveFactionData.setPublicMember. The order-0 rule resets the stub before
 * the order-1 rule launches the app. Home's stories keep animating, so leaveHome steps the clock
 * by hand until the app is off Home, then gives the clock back. Results that reach the server are
 * read back from StubHarness.stub, and StubHarness.answering = false makes the stub fail so that
 * error paths can be checked.
 */
package com.jalrelin.faction

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.ui.screens.formatProfileAmount
import java.time.LocalDate
import java.time.Period
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A member's profile and adding a public financial entry, through MainActivity against the stub. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1100dp")
class ProfileJobsTest {
    // The signed-in member's id is forgotten before the app starts, so a test can wait for this run's.
    @get:Rule(order = 0) val stubRule = object : ExternalResource() {
        // Order 0 runs this before the compose rule starts MainActivity, so the app's first
        // requests meet a fresh stub.
        override fun before() { StubHarness.reset(); LiveFactionData.selfMemberId = 0L }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * onAllNodesWithText matches the whole text by default, so shows("Follow") is false while the
     * button reads "Following", and text that appears twice does not throw.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(20_000) { shows(text) }
    /**
     * Clicks the first of possibly several matches; onFirst fails if there are none.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()
    /**
     * Robolectric hands out each started intent once, so successive calls return later launches.
     */
    private fun nextStarted(): Intent = shadowOf(compose.activity).nextStartedActivity

    /** Home's stories never stop playing, so the clock is stepped by hand until [leave] takes the app off Home. */
    private fun leaveHome(ready: () -> Boolean, leave: () -> Unit) {
        // With autoAdvance off, frames move only when advanceTimeBy is called below.
        compose.mainClock.autoAdvance = false
        val end = System.currentTimeMillis() + 20_000
        // Each pass moves the clock 100 ms and sleeps 20 ms of real time so the stub's answers can
        // arrive. The assert ends the test once 20 real seconds pass.
        while (!ready()) { assertTrue(System.currentTimeMillis() < end); compose.mainClock.advanceTimeBy(100); Thread.sleep(20) }
        leave()
        // One more second lets the navigation settle before Compose is left to idle on its own
        // again.
        compose.mainClock.advanceTimeBy(1_000)
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun memberProfileFromStoryFollowShareTabsAndCity() {
        val stub = StubHarness.stub
        // The stub is seeded with this member; its id is used below to check the stored follow and
        // the share link.
        val paolo = stub.memberNamed("Paolo Reyes")!!
        // The story rail's avatar opens the profile.
        leaveHome({ compose.onAllNodesWithContentDescription("Paolo Reyes").fetchSemanticsNodes().isNotEmpty() }) {
            compose.onAllNodesWithContentDescription("Paolo Reyes").onFirst().performClick()
        }
        // "Builder" is used as the sign that Paolo's profile has loaded.
        waitFor("Builder")
        // The age is computed the same way as the bio, counting whole years only, so it is one
        // less on each day before the birthday.
        val bio = "${Period.between(LocalDate.parse("1990-07-01"), LocalDate.now()).years}yo Software engineer in Manila"
        // Passing the text as the message names whichever item is missing.
        listOf(bio, "@paolocodes", "#1", "₱5.50M", "Verified", "Follow").forEach { assertTrue(it, shows(it)) }

        // A failing follow shows its message and keeps "Follow"; a working one turns into Following and is stored.
        StubHarness.answering = false
        tap("Follow"); waitFor("Faction is unavailable")
        assertTrue(shows("Follow"))
        StubHarness.answering = true
        tap("Follow")
        // Waits until no node reads exactly "Follow", that is until the button has turned into
        // "Following".
        compose.waitUntil(20_000) { !shows("Follow") }
        // Checks the server side: the signed-in member's follows now hold Paolo's id.
        assertTrue(paolo.id in stub.member(LiveFactionData.selfMemberId)!!.follows)

        // Share sends the public link.
        tap("↗")
        // Sharing goes through a chooser, whose EXTRA_INTENT carries the actual ACTION_SEND
        // intent.
        val shared = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("${BuildConfig.FACTION_PUBLIC_ORIGIN}/p/${paolo.id}", shared.getStringExtra(Intent.EXTRA_TEXT))

        // Avatar and a post open full screen; ✕ closes them.
        compose.onNode(hasClickAction() and hasContentDescription("Paolo Reyes")).performClick()
        waitFor("✕"); tap("✕")
        compose.onNodeWithContentDescription("MacBook Air").performClick()
        // The post's full-screen view shows its merchant and amount; ✕ closes it again.
        waitFor("Power Mac Center · ₱64,990.00"); tap("✕")

        tap("Assets")
        listOf("Condo in Makati", "+₱5.50M", "₱5,500,000.00", "PHP total").forEach { assertTrue(it, shows(it)) }
        tap("Following")
        listOf("Maria Santos", "Nurse · Manila").forEach { assertTrue(it, shows(it)) }
        tap("About")
        listOf("Occupation", "Software Engineer", "Gender", "male", "Origin", "Philippines").forEach { assertTrue(it, shows(it)) }
        // Index 1 skips the header's handle, checked above, and taps the About row's TikTok entry,
        // which opens the profile URL.
        compose.onAllNodesWithText("@paolocodes")[1].performClick()
        assertEquals("https://www.tiktok.com/@paolocodes/", nextStarted().dataString)

        // The city in the bio closes the profile onto the City tab on Manila; its row reopens the profile, which shows Following.
        tap(bio)
        waitFor("Paolo Reyes"); tap("Paolo Reyes")
        waitFor("Builder")
        // Two "Following" nodes, the tab and the button, show the follow survived reopening the
        // profile.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Following").fetchSemanticsNodes().size == 2 }
        assertFalse(shows("Follow"))
    }

    @Test
    fun addPublicEntryOnOwnProfile() {
        val stub = StubHarness.stub
        // Ready once the app knows its own member id, so the profile opened next is the member's
        // own.
        leaveHome({ LiveFactionData.selfMemberId > 0L }) { compose.onNodeWithContentDescription("Assets").performClick() }
        waitFor("←"); tap("←")
        waitFor("Edit")
        // An own profile shows Edit and never a Follow button.
        assertFalse(shows("Follow"))
        tap("Assets")
        waitFor("No public entries yet")
        waitFor("Add entry"); tap("Add entry")
        waitFor("Submit entry")

        // An empty name and amount keep the entry from being sent.
        tap("Submit entry")
        waitFor("Complete the name, positive amount, currency and public HTTPS evidence link.")
        // The failed submit left nothing on the stub for this member.
        assertTrue(stub.entries.none { it.memberId == LiveFactionData.selfMemberId })
        // Field 2 is left untouched; the saved currency below comes out USD.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Savings")
        // The comma here is followed by three digits and is taken as a thousands separator, so
        // 1,234.50 becomes 123450 minor units.
        fields[1].performTextInput("1,234.50")
        fields[3].performTextInput("https://bank.example/statement")
        tap("Submit entry")
        waitFor("Entry submitted")
        val saved = stub.entries.single { it.memberId == LiveFactionData.selfMemberId }
        // side "asset" and category "cash" come from the form without being typed.
        assertEquals(listOf("asset", "cash", "Savings", "USD", "https://bank.example/statement"), listOf(saved.side, saved.category, saved.name, saved.currency, saved.sourceUrl))
        assertEquals(123450L, saved.amountMinor)

        tap("Done")
        // The profile shows the total through formatProfileAmount, which gives "$1,234.50" for USD
        // 123450.
        waitFor("$1,234.50")
        tap("Assets")
        listOf("Savings", "+$1,234.50", "USD total").forEach { assertTrue(it, shows(it)) }

        // A comma before the last one or two digits is the decimal point, as typed in decimal-comma locales.
        tap("Add entry"); waitFor("Submit entry")
        compose.onAllNodes(hasSetTextAction()).let { it[0].performTextInput("Gold"); it[1].performTextInput("12,50"); it[3].performTextInput("https://bank.example/gold") }
        tap("Submit entry"); waitFor("Entry submitted")
        // "12,50" ends in two digits after the comma, so the comma is the decimal point: 12.50
        // becomes 1250.
        assertEquals(1250L, stub.entries.single { it.name == "Gold" }.amountMinor)
    }

    @Test
    fun formatProfileAmountBranches() {
        // Below the thousands-only range, two decimals with grouping: 123456 minor units is
        // $1,234.56.
        assertEquals("$1,234.56", formatProfileAmount("USD", 123456))
        // 1_500_000 minor units is 15,000.00, shown as whole units without decimals.
        assertEquals("$15,000", formatProfileAmount("USD", 1_500_000))
        // 250_000_000 minor units is 2,500,000, shortened to €2.50M.
        assertEquals("€2.50M", formatProfileAmount("EUR", 250_000_000))
        assertEquals("£3.00B", formatProfileAmount("GBP", 300_000_000_000))
        // A negative sign follows the symbol rather than preceding it.
        assertEquals("₱-2.50M", formatProfileAmount("PHP", -250_000_000))
        // A currency without a symbol case gets its code and a space, and is still divided by 100:
        // 1234 gives 12.34.
        assertEquals("JPY 12.34", formatProfileAmount("JPY", 1234))
        assertEquals("$-12.50", formatProfileAmount("USD", -1250))
    }

    @Test
    fun setPublicMemberBranches() {
        // JSON without a "member" object stores nothing under the key.
        LiveFactionData.setPublicMember("nobody", JSONObject().put("labels", JSONArray().put("x")))
        assertNull(LiveFactionData.publicMembers["nobody"])

        val j = JSONObject()
            .put("member", JSONObject().put("id", 77).put("name", "Ana").put("age", 0).put("birth_date", "null").put("occupation", "Designer").put("city", "Lisbon"))
            .put("financial_entries", JSONArray().put("skip").put(JSONObject().put("id", 5).put("side", "asset").put("name", "Flat").put("currency", "EUR").put("amount_minor", 900)))
            .put("financial_totals", JSONObject().put("EUR", JSONObject().put("assets_minor", 900).put("liabilities_minor", 100)).put("BAD", 3))
            .put("labels", JSONArray().put("Mentor").put(" "))
            .put("social_accounts", JSONArray().put(JSONObject().put("platform", "instagram").put("handle", "null")).put(JSONObject().put("platform", "instagram").put("handle", "ana.l")).put(JSONObject().put("platform", "instagram").put("handle", "late")))
            .put("my_pending_count", 2).put("can_add_entry", true).put("viewer_following", true)
            .put("following_profiles", JSONArray().put(JSONObject().put("id", 8).put("name", "Bo").put("city", "Porto").put("occupation", "Chef")))
            .put("badges", JSONArray().put(JSONObject().put("id", 3).put("name", "Mentor")))
        LiveFactionData.setPublicMember("member:77:Ana", j)
        val m = LiveFactionData.publicMembers["member:77:Ana"]!!
        // Storing a member also maps its name to its id.
        assertEquals(77L, LiveFactionData.memberIds["Ana"])
        // An age of 0 is read as unknown.
        assertNull(m.age)
        // The string "null" for birth_date becomes an empty string.
        assertEquals("", m.birthDate)
        // No status in the JSON gives "unverified".
        assertEquals("unverified", m.status)
        // Non-object entries such as "skip" are dropped.
        assertEquals(listOf("Flat"), m.financialEntries.map { it.name })
        // Each currency pairs assets_minor with liabilities_minor; the non-object "BAD" value is
        // dropped.
        assertEquals(mapOf("EUR" to (900L to 100L)), m.financialTotals)
        // Blank labels are dropped.
        assertEquals(listOf("Mentor"), m.labels)
        // The "null" handle is skipped, the first real Instagram handle is kept and the later one
        // ignored; no TikTok account gives "".
        assertEquals("ana.l" to "", m.instagramHandle to m.tiktokHandle)
        assertEquals(Triple(2, true, true), Triple(m.pendingCount, m.canAddEntry, m.viewerFollowing))
        assertEquals("Chef", m.followingProfiles.single().occupation)
        // A badge without a kind gets "general".
        assertEquals("general", m.badges.single().kind)
    }
}
