package com.jalrelin.faction

import com.jalrelin.faction.stub.StubServer
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule

/**
 * Test harness for the in-process Faction API stub (stubs/StubServer.kt).
 *
 * What it guarantees:
 * - One stub per JVM (per Robolectric sandbox class loader), started lazily on 127.0.0.1 at a free
 *   port; System property "faction.api.origin" is set to its origin when it starts. FactionApi reads
 *   that property once, so a test must touch the harness first: [rule] as `@get:Rule(order = 0)`,
 *   ahead of `createAndroidComposeRule<MainActivity>()` at order 1.
 * - Before every test (through [rule]) the stub is reseeded and answering, so each test starts from
 *   the seed: 6 members in Manila and Austin, their stories, transactions, entries and offers.
 * - [answering] = false makes every route answer 503 (a stopped server); [emptyFeed] drops all stories.
 *
 * What it does not do: clear the app's own state. Objects such as LiveFactionData live on across
 * tests in one JVM. Robolectric gives each test fresh SharedPreferences, so the app registers again;
 * a token the reseeded stub no longer knows gets a 401, after which FactionApi registers again.
 */
object StubHarness {
    val stub: StubServer by lazy { StubServer.start(0).also { System.setProperty("faction.api.origin", it.origin) } }

    var answering: Boolean
        get() = stub.answering
        set(value) { stub.answering = value }

    /**
     * Waits (at most 5 s) until the stub has answered every request and been quiet for 300 ms: a
     * request that the app sent just now, or that the last test's screens left running, is answered.
     */
    fun awaitQuiet() {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end && (stub.inFlight.get() > 0 || System.nanoTime() - stub.lastAnsweredAt < 300_000_000)) Thread.sleep(20)
    }

    /** Reseeds once the stub is quiet, so no request of the last test registers against the new seed. */
    fun reset(): StubServer { awaitQuiet(); return stub.apply { reset() } }

    fun emptyFeed() = synchronized(stub) { stub.posts.clear() }

    fun rule(): TestRule = object : ExternalResource() {
        override fun before() { reset() }
    }
}
