package com.jalrelin.faction

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.stub.Account
import com.jalrelin.faction.stub.Entry
import com.jalrelin.faction.stub.Member
import com.jalrelin.faction.stub.Txn
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private const val ME = 900L
private val stub get() = StubHarness.stub

/** Signs the app in as stub member "Ana Cruz" with six transactions and a BDO account, before MainActivity starts. */
private fun seedRule() = object : ExternalResource() {
    override fun before() {
        synchronized(stub) {
            stub.members += Member(ME, "Ana Cruz", "Manila")
            stub.tokens["assets-token"] = ME
            (1..6).forEach { i ->
                stub.transactions += Txn(900L + i, ME, "Shop $i", "Item $i", i * 1000L, "PHP", "manual", "Manual", "t$i", Instant.now().minusSeconds(3600L * i), false)
            }
            stub.accounts += Account(950, ME, "BDO", "Everyday", "checking", "1234", "PHP")
        }
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("faction_session", Context.MODE_PRIVATE)
            .edit().putString("token", "assets-token").commit()
        clearSharedText()
    }

    override fun after() = clearSharedText()

    // Written in its own snapshot: a pending change in the global one would keep Compose from ever idling.
    private fun clearSharedText() = Snapshot.withMutableSnapshot { LiveFactionData.sharedText = null }
}

private fun ComposeTestRule.waitText(text: String) =
    waitUntil(60_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

private fun ComposeTestRule.waitGone(text: String) =
    waitUntil(60_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Waits for the seeded member to load, then opens a tab; Home's stories never idle, so the clock is stepped by hand. */
private fun ComposeTestRule.openTab(name: String) {
    waitUntil(60_000) { LiveFactionData.memberName == "Ana Cruz" }
    mainClock.autoAdvance = false
    onNodeWithContentDescription(name).performClick()
    mainClock.advanceTimeBy(1_000)
    mainClock.autoAdvance = true
}

/** The i-th text field on screen, in drawing order. */
private fun ComposeTestRule.field(i: Int) = onAllNodes(hasSetTextAction())[i]

private fun ComposeTestRule.fieldText(i: Int) = field(i).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

// A phone-sized screen: the default 470 px height cuts off the Transactions form's Save button.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h760dp")
class AssetsJobsTest {
    @get:Rule(order = 0) val stubRule = StubHarness.rule()
    @get:Rule(order = 1) val seed = seedRule()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun assetsTotalsChipsFiltersLedgerAndLinks() {
        compose.openTab("Assets")
        compose.waitText("No totals for PHP yet.")
        synchronized(stub) {
            stub.entries += Entry(960, ME, ME, "asset", "cash", "Savings", 123456, "PHP", "", "")
            stub.entries += Entry(961, ME, ME, "liability", "loan", "Car loan", 50000, "PHP", "", "")
            stub.entries += Entry(962, ME, ME, "asset", "investment", "Brokerage", 250000, "USD", "", "")
        }
        compose.onNodeWithText("\u21BB").performClick()
        compose.waitText("Liabilities PHP 500.00")
        compose.onAllNodesWithText("PHP 1,234.56").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
        compose.onNodeWithText("Liabilities").performClick()
        compose.onNodeWithText("Car loan").assertExists()
        compose.onNodeWithText("Savings").assertDoesNotExist()
        compose.onNodeWithText("USD").performClick()
        compose.waitText("Liabilities USD 0.00")
        compose.onNodeWithText("No entries in this filter.").assertExists()
        compose.onNodeWithText("All").performClick()
        compose.onNodeWithText("Brokerage").assertExists()
        // The latest five of the six transactions are listed, newest first.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onLast().performScrollToNode(hasText("Shop 5"))
        compose.onNodeWithText("Shop 6").assertDoesNotExist()
        compose.onNodeWithText("View all").performClick()
        compose.waitText("Private financial record")
        compose.onNodeWithText("←").performClick()
        compose.onNodeWithText("+").performClick()
        compose.waitText("MANUAL ACCOUNTS")
    }

    @Test
    fun financialAccountsListAddRequireNameAndRemove() {
        compose.openTab("Settings")
        compose.onNodeWithText("Financial accounts").performScrollTo().performClick()
        compose.waitText("BDO · Checking •••• 1234 · PHP")
        compose.onNodeWithContentDescription("Add account").performClick()
        compose.onNodeWithText("Add account").performScrollTo().performClick()
        compose.waitText("Name is required")
        compose.field(0).performTextInput("GCash")
        compose.field(1).performTextInput("Wallet")
        compose.onNodeWithText("Savings").performScrollTo().performClick()
        compose.field(2).performTextInput("98x76")
        compose.field(3).performTextReplacement("usd")
        compose.onNodeWithText("Add account").performScrollTo().performClick()
        compose.waitText("GCash · Savings •••• 9876 · USD")
        synchronized(stub) {
            val added = stub.accounts.single { it.name == "Wallet" }
            assertEquals(listOf(ME, "GCash", "savings", "9876", "USD"), listOf(added.memberId, added.institution, added.type, added.lastFour, added.currency))
        }
        compose.onAllNodesWithContentDescription("Remove")[0].performScrollTo().performClick()
        compose.waitGone("BDO · Checking •••• 1234 · PHP")
        synchronized(stub) { assertEquals(listOf("Wallet"), stub.accounts.filter { it.memberId == ME }.map { it.name }) }
    }

    @Test
    fun transactionsListAndSaveNeedsMerchantAndAmount() {
        compose.openTab("Settings")
        compose.onNodeWithText("Transactions").performScrollTo().performClick()
        compose.waitText("Shop 1")
        compose.onNodeWithText("Add").performClick()
        val save = compose.onNodeWithText("Save transaction")
        save.assertIsNotEnabled()
        compose.field(0).performTextInput("Bakery")
        compose.field(2).performTextInput("0")
        save.assertIsNotEnabled()
        // 19.99 × 100 is 1998.999… in floating point: the cents are rounded, not truncated.
        compose.field(2).performTextReplacement("19.99")
        save.assertIsEnabled().performClick()
        compose.waitGone("New transaction")
        compose.onNodeWithText("Bakery").assertExists()
        compose.onNodeWithText("PHP 19.99").assertExists()
        synchronized(stub) {
            val t = stub.transactions.single { it.merchant == "Bakery" }
            assertEquals(listOf(ME, 1999L, "PHP", "manual"), listOf(t.memberId, t.amountMinor, t.currency, t.source))
        }
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h760dp")
class SharedTextJobTest {
    @get:Rule(order = 0) val stubRule = StubHarness.rule()
    @get:Rule(order = 1) val seed = seedRule()
    @get:Rule(order = 2) val compose = createEmptyComposeRule()

    private fun share(text: String) = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    private fun ActivityScenario<MainActivity>.shareAgain(text: String) {
        onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, share(text)) }
        compose.waitForIdle()
    }

    @Test
    fun sharedTextOpensTheFilledFormAndSaves() {
        ActivityScenario.launch<MainActivity>(share("Coffee Shop\nTotal: ₱ 450.75")).use { scenario ->
            compose.waitText("New transaction")
            assertEquals(listOf("Coffee Shop", "450.75"), listOf(compose.fieldText(0), compose.fieldText(2)))
            compose.onNodeWithText("Save transaction").performClick()
            compose.waitUntil(60_000) { synchronized(stub) { stub.transactions.any { it.memberId == ME && it.merchant == "Coffee Shop" && it.amountMinor == 45075L } } }
            compose.waitGone("New transaction")
            compose.onNodeWithText("Coffee Shop").assertExists()
            scenario.shareAgain("Tea House\nPHP 99")
            assertEquals(listOf("Tea House", "99"), listOf(compose.fieldText(0), compose.fieldText(2)))
            scenario.shareAgain("   ")
            assertEquals("Tea House", compose.fieldText(0))
        }
    }

    @Test
    fun sharedAmountFollowsTheFirstCurrencyMark() {
        ActivityScenario.launch<MainActivity>(share("Shop\nTotal 450")).use { scenario ->
            compose.waitText("New transaction")
            assertEquals("", compose.fieldText(2))
            listOf("A\nusd12.5 then $ 3" to "12.5", "B\n$ 7" to "7", "C\nphp 3.456" to "3.45", "D\n₱0.99" to "0.99").forEach { (text, amount) ->
                scenario.shareAgain(text)
                assertEquals(text, amount, compose.fieldText(2))
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class AssetsRulesTest {
    @Test
    fun setAssetsReadsEntriesAndSummariesAndEmptiesWithoutThem() {
        LiveFactionData.setAssets(JSONObject("""{"available":true,"entries":[
            {"id":1,"side":"asset","name":"Savings","amount_minor":123456},"not an entry",
            {"id":2,"side":"liability","currency":"USD","evidence_status":"source_linked"}],
            "summary":{"PHP":{"assets_minor":123456,"liabilities_minor":0},"USD":{"liabilities_minor":500},"XXX":7}}"""))
        assertEquals(listOf(1L, 2L), LiveFactionData.assetEntries.map { it.id })
        assertEquals(listOf("PHP", "USD"), LiveFactionData.assetEntries.map { it.currency })
        assertEquals(listOf("self_reported", "source_linked"), LiveFactionData.assetEntries.map { it.evidenceStatus })
        assertEquals(mapOf("PHP" to (123456L to 0L), "USD" to (0L to 500L)), LiveFactionData.assetSummaries)
        assertTrue(LiveFactionData.balancesAvailable)
        LiveFactionData.setAssets(JSONObject("{}"))
        assertTrue(LiveFactionData.assetEntries.isEmpty() && LiveFactionData.assetSummaries.isEmpty() && !LiveFactionData.balancesAvailable)
    }

    @Test
    fun setManualAccountsAndTransactionsReplaceTheListsAndSkipNonObjects() {
        LiveFactionData.setManualAccounts(JSONObject("""{"accounts":[
            {"id":4,"provider":"BDO","account_name":"Everyday","account_type":"checking","last_four":"0123","currency":"PHP"},
            3, {"id":5,"provider":"GCash","account_name":"Wallet","last_four":null}]}"""))
        val a = LiveFactionData.manualFinancialAccounts
        assertEquals(listOf("BDO" to "Everyday", "GCash" to "Wallet"), a.map { it.institution to it.name })
        assertEquals(listOf("0123", ""), a.map { it.lastFour })
        LiveFactionData.setManualAccounts(JSONObject("{}"))
        assertTrue(LiveFactionData.manualFinancialAccounts.isEmpty())
        LiveFactionData.setTransactions(JSONArray("""[{"id":1,"merchant":"A"},null,"x",{"id":2,"merchant":"B"}]"""))
        assertEquals(listOf("A", "B"), LiveFactionData.transactions.map { it.merchant })
    }
}
