/*
 * Checks, under Robolectric against the stub, the rules the data layer rests on: how
 * LiveFactionData reads member, post and transaction payloads, how relativeTime picks its unit,
 * how FollowStore caps, renews and expires follows, and how FactionApi keeps, renews and reports
 * on its session token. The tests share the LiveFactionData singleton and the app's shared
 * preferences, so each one writes the state it then reads back.
 */
package com.jalrelin.faction

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalrelin.faction.data.FactionApi
import com.jalrelin.faction.data.FollowStore
import com.jalrelin.faction.data.LiveFactionData
import com.jalrelin.faction.data.relativeTime
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: LiveFactionData's parsers, relativeTime, FollowStore, FactionApi's token. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    /**
     * Order 0 puts the stub harness setup ahead of each test; the token test then drives that same
     * stub directly.
     */
    @get:Rule(order = 0) val stubRule = StubHarness.rule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One day in milliseconds (86,400,000), used both as relativeTime offsets and as FollowStore
     * clock steps.
     */
    private val day = 24L * 60 * 60 * 1000

    @Test
    fun setDataReadsMemberAndKeepsListsThatAreAbsent() {
        // Null legal_name and birth_date come back as empty strings, and the blank label " " is
        // dropped, leaving only "Chef".
        LiveFactionData.setData(JSONObject("""{"member":{"id":7,"name":"Ana","legal_name":null,"city":"Manila","birth_date":null},
            "member_labels":["Chef"," "],"cities":["Manila","Austin"],"transactions":[]}"""))
        assertEquals(7L, LiveFactionData.selfMemberId)
        assertEquals(7L, LiveFactionData.memberIds["Ana"])
        assertEquals("", LiveFactionData.memberLegalName)
        assertEquals("", LiveFactionData.memberBirthDate)
        assertEquals(listOf("Chef"), LiveFactionData.memberLabels.toList())
        // A payload without "cities" keeps the cities; any payload counts as connected.
        LiveFactionData.error = "down"
        LiveFactionData.setData(JSONObject("{}"))
        assertEquals(listOf("Manila", "Austin"), LiveFactionData.cities.toList())
        assertTrue(LiveFactionData.isConnected)
        assertNull(LiveFactionData.error)
    }

    @Test
    fun setPostsTimeFallbacksAndExampleFlag() {
        val before = System.currentTimeMillis()
        // The bare string "not a post" is skipped, so the ids stay 1, 2, 3; post 1's posted_at_ms
        // wins over its created_at, and is_example 1 marks its receipt ILLUSTRATIVE while post 2
        // without it gets PENDING.
        LiveFactionData.setPosts(JSONArray("""[
            {"id":1,"username":"a","member_id":3,"posted_at_ms":1000,"created_at":"2024-01-02 03:04:05","is_example":1},
            {"id":2,"username":"b","created_at":"2024-01-02 03:04:05"},
            "not a post",
            {"id":3,"username":"c","created_at":"2024-01-02T03:04:05+08:00"}]"""))
        val posts = LiveFactionData.posts
        assertEquals(listOf(1, 2, 3), posts.map { it.id })
        assertEquals(1000L, posts[0].postedAtMillis)
        assertEquals("ILLUSTRATIVE", posts[0].receiptNo)
        assertEquals("PENDING", posts[1].receiptNo)
        // created_at is Manila local time; text that doesn't parse falls back to now.
        assertEquals(LocalDateTime.of(2024, 1, 2, 3, 4, 5).atZone(ZoneId.of("Asia/Manila")).toInstant().toEpochMilli(), posts[1].postedAtMillis)
        // Reading the clock before and after is how the fall back to now is checked without a
        // fixed clock.
        assertTrue(posts[2].postedAtMillis in before..System.currentTimeMillis())
        assertEquals(3L, LiveFactionData.memberIds["a"])
    }

    @Test
    fun setTransactionsReadsVerifiedAndDefaults() {
        // verified may come as 1 or true, and 0 reads as false; a missing currency becomes PHP.
        LiveFactionData.setTransactions(JSONArray("""[
            {"id":1,"merchant":"Grab","amount_minor":4500,"verified":1,"source_type":"bank","occurred_at":"2024-05-01T10:00:00Z"},
            {"id":2,"merchant":"Jollibee","currency":"USD","verified":true},
            {"id":3,"merchant":"Mercury","verified":0}]"""))
        val t = LiveFactionData.transactions
        assertEquals(listOf(true, true, false), t.map { it.verified })
        assertEquals(listOf("PHP", "USD", "PHP"), t.map { it.currency })
        assertEquals("bank", t[0].source)
        assertEquals("2024-05-01T10:00:00Z", t[0].time)
    }

    @Test
    fun relativeTimeUnits() {
        // Day 1000 keeps every offset positive; a time 5 s in the future still reads as just now.
        val now = 1_000L * day
        assertEquals("just now", relativeTime(now + 5_000, now))
        assertEquals("just now", relativeTime(now - 59_000, now))
        // Units round down: 119 s is one minute, and 364 days still reads as 52 weeks while 365
        // days is the first year.
        assertEquals("1 minute ago", relativeTime(now - 119_000, now))
        assertEquals("2 hours ago", relativeTime(now - 2 * 3_600_000, now))
        assertEquals("6 days ago", relativeTime(now - 6 * day, now))
        assertEquals("52 weeks ago", relativeTime(now - 364 * day, now))
        assertEquals("1 year ago", relativeTime(now - 365 * day, now))
    }

    @Test
    fun followStoreCapExpiryWarningAndNormalising() {
        val store = FollowStore(context)
        // The id is trimmed and matched without case, so "bob" and "BOB" find this same follow.
        assertTrue(store.follow(" Bob "))
        assertTrue(store.isFollowing("bob"))
        // Bob plus MAX_FOLLOWING - 1 members fill the cap exactly.
        for (i in 1 until FollowStore.MAX_FOLLOWING) assertTrue(store.follow("member$i"))
        // The cap stops new ids only.
        assertFalse(store.follow("one-too-many"))
        assertTrue(store.follow("BOB"))
        // Unfollowing one member frees the slot the refused id then takes.
        store.unfollow("member1")
        assertTrue(store.follow("one-too-many"))

        val now = System.currentTimeMillis()
        // A fresh follow has 60 days; the warning starts once 53 days have gone (7 left), not at
        // 52 (8 left).
        assertEquals(60, store.daysUntilExpiry("bob", now))
        assertFalse(store.isExpiryWarning("bob", now + 52 * day))
        assertTrue(store.isExpiryWarning("bob", now + 53 * day))
        // 59.5 days gone leaves half a day, which counts as 1.
        assertEquals(1, store.daysUntilExpiry("bob", now + 59 * day + day / 2))
        // This restarts member2's 60 days from day 30, so pruning at day 60 drops bob with nothing
        // left but keeps member2 with 30.
        store.keepFollowing("member2", now + 30 * day)
        store.pruneExpired(now + 60 * day)
        assertFalse(store.isFollowing("bob"))
        assertTrue(store.isFollowing("member2"))
        assertNull(store.daysUntilExpiry("bob", now))
    }

    @Test
    fun tokenIsRegisteredOnceAndRenewedAfter401() = runBlocking {
        val stub = StubHarness.stub
        // The token lives in the faction_session preferences, so reading it across refreshes shows
        // whether it was reused.
        val session = context.getSharedPreferences("faction_session", Context.MODE_PRIVATE)
        assertTrue(FactionApi.refresh(context).isSuccess)
        val first = session.getString("token", null)
        assertTrue(FactionApi.refresh(context).isSuccess)
        assertEquals(first, session.getString("token", null))
        // One stub token after two refreshes means the second refresh reused the stored token
        // instead of registering.
        assertEquals(1, stub.tokens.size)
        val self = LiveFactionData.selfMemberId
        // A 401 drops the token and registers again with the same install secret: same member.
        stub.revokeTokens()
        assertTrue(FactionApi.refresh(context).isSuccess)
        assertNotEquals(first, session.getString("token", null))
        assertEquals(self, LiveFactionData.selfMemberId)
        // A failed call keeps the data and reports the server's error text.
        stub.answering = false
        assertTrue(FactionApi.refresh(context).isFailure)
        assertEquals("Faction is unavailable", LiveFactionData.error)
    }
}
