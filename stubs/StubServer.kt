/**
 * A stand-in for the real Faction API, for runs and tests: a small working server on the JDK's
 * HttpServer that answers `/api/index.php?route=…` the way the app's FactionApi expects. It keeps
 * members (each with a plain one-colour avatar served under /avatars/<id>), stories (with their
 * uploaded images, served back under /media/<id>), transactions,
 * accounts, public financial entries, intention badges, offers and engagements in memory, seeded in
 * code with members in Manila and Austin; every answer is computed from that state and the request.
 * It serves exactly the routes the app sends (FactionApi and the …Block/extension functions that the
 * screens call). Not the real product: no persistence, no real verification.
 */
package com.jalrelin.faction.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class Fail(val code: Int, message: String) : Exception(message)

class Member(val id: Long, var name: String, var city: String, var occupation: String = "", var birthDate: String = "", var gender: String = "", var originCountry: String = "") {
    var legalName = ""
    val labels = mutableListOf<String>()
    val social = linkedMapOf<String, String>()
    val settings = linkedMapOf<String, Boolean>()
    val follows = linkedSetOf<Long>()
    val badgeIds = mutableListOf<Int>()
}
class Txn(val id: Long, val memberId: Long, val merchant: String, val item: String, val amountMinor: Long, val currency: String, val source: String, val provider: String, val externalId: String, val occurredAt: Instant, val verified: Boolean)
class Post(val id: Long, val memberId: Long, val merchant: String, val item: String, val amountMinor: Long, val currency: String, val occurredAt: Instant, val postedAt: Instant, val image: ByteArray, val mime: String, val transactionId: Long?)
class Account(val id: Long, val memberId: Long, val institution: String, val name: String, val type: String, val lastFour: String, val currency: String)
/** An entry added by the member itself is public at once; one added by another member waits for review. */
class Entry(val id: Long, val memberId: Long, val addedBy: Long, val side: String, val category: String, val name: String, val amountMinor: Long, val currency: String, val sourceUrl: String, val note: String) {
    val approved get() = addedBy == memberId
}
class Badge(val id: Int, val name: String, val category: String, val kind: String)
class Offer(val id: Long, val memberId: Long, val badgeId: Int, var title: String, var fields: JSONObject, var enabled: Boolean) {
    var acceptedBy: Long? = null
    val status get() = if (acceptedBy != null) "filled" else if (enabled) "published" else "draft"
}
class Engagement(val id: Long, val offer: Offer, val accepterId: Long, val answers: JSONObject, val confirmedAt: Instant)

class StubServer private constructor(private val http: HttpServer) {
    val origin: String get() = "http://127.0.0.1:${http.address.port}"
    /** False makes every request fail with 503, as if the server were down. */
    @Volatile var answering = true
    /** Requests being answered now, and when the last one ended (System.nanoTime). */
    val inFlight = AtomicInteger()
    @Volatile var lastAnsweredAt = 0L

    val members = mutableListOf<Member>()
    val tokens = mutableMapOf<String, Long>()
    val secrets = mutableMapOf<String, Long>()
    val transactions = mutableListOf<Txn>()
    val posts = mutableListOf<Post>()
    val accounts = mutableListOf<Account>()
    val entries = mutableListOf<Entry>()
    val offers = mutableListOf<Offer>()
    val engagements = mutableListOf<Engagement>()
    val badges = listOf(
        Badge(1, "Open to dating", "Social", "date"), Badge(2, "Hiring", "Work", "employment"),
        Badge(3, "Open to work", "Work", "general"), Badge(4, "Mentor", "Growth", "general"),
        Badge(5, "Investor", "Money", "general"), Badge(6, "Travel buddy", "Social", "general"),
    )
    /** Cities the city search knows beyond those where members live. */
    private val knownCities = listOf("Manila", "Quezon City", "Cebu City", "Davao City", "Austin", "Houston", "Dallas", "New York City", "Los Angeles")
    private var nextId = 1L
    /** The member the last "register" call answered for (the app's own user in a test). */
    var lastRegistered: Member? = null
        private set

    init { reset() }

    fun member(id: Long) = members.find { it.id == id }
    fun memberNamed(name: String) = members.find { it.name == name }
    /** Forgets every issued token (install secrets stay), so the next call with one gets a 401. */
    @Synchronized fun revokeTokens() = tokens.clear()
    fun stop() = http.stop(0)

    /** Drops all state and seeds it again: 6 members in Manila and Austin, their transactions, stories, entries, offers. */
    @Synchronized fun reset() {
        listOf(members, transactions, posts, accounts, entries, offers, engagements).forEach { it.clear() }
        tokens.clear(); secrets.clear()
        nextId = 1L
        lastRegistered = null
        answering = true
        val now = Instant.now()
        fun ago(hours: Long) = now.minus(Duration.ofHours(hours))
        val maria = add(Member(nextId++, "Maria Santos", "Manila", "Nurse", "1994-03-12", "female", "PH"))
        val paolo = add(Member(nextId++, "Paolo Reyes", "Manila", "Software Engineer", "1990-07-01", "male", "PH"))
        val liza = add(Member(nextId++, "Liza Gomez", "Manila", "Chef", "1988-11-20", "female", "PH"))
        val jake = add(Member(nextId++, "Jake Miller", "Austin", "Product Designer", "1992-05-05", "male", "US"))
        val emma = add(Member(nextId++, "Emma Johnson", "Austin", "Teacher", "1985-09-09", "female", "US"))
        val carlos = add(Member(nextId++, "Carlos Diaz", "Austin", "Electrician", "1979-02-14", "male", "MX"))
        maria.labels += listOf("Nurse", "Foodie"); maria.social["instagram"] = "maria.eats"; maria.badgeIds += 1
        paolo.labels += "Builder"; paolo.social["tiktok"] = "paolocodes"; paolo.follows += maria.id
        jake.badgeIds += 2; jake.follows += emma.id
        fun txn(m: Member, merchant: String, item: String, minor: Long, hours: Long, verified: Boolean = true) =
            Txn(nextId++, m.id, merchant, item, minor, currency(m.city), if (verified) "bank" else "manual", if (verified) "Bank feed" else "Manual", "seed-$nextId", ago(hours), verified).also { transactions += it }
        fun post(m: Member, t: Txn, hours: Long, color: Int) =
            posts.add(Post(nextId++, m.id, t.merchant, t.item, t.amountMinor, t.currency, t.occurredAt, ago(hours), jpeg(color), "image/jpeg", t.id))
        post(maria, txn(maria, "Jollibee", "Chickenjoy bucket", 64900, 30), 28, 0xD93A2B)
        post(paolo, txn(paolo, "Power Mac Center", "MacBook Air", 6499000, 400), 3, 0x8A8F98)
        post(liza, txn(liza, "Rustan's", "Chef knife set", 1250000, 2), 1, 0x2E7D32)
        post(jake, txn(jake, "Whole Foods", "Weekly groceries", 8640, 20), 18, 0x1E88E5)
        post(emma, txn(emma, "BookPeople", "Three novels", 4200, 50, verified = false), 45, 0x6A1B9A)
        txn(maria, "Mercury Drug", "Vitamins", 89000, 300); txn(paolo, "Grab", "Rides", 45000, 100, verified = false)
        txn(jake, "Tesla", "Model 3 deposit", 250000, 500); txn(carlos, "Home Depot", "Wire spools", 31999, 10)
        entries += Entry(nextId++, paolo.id, paolo.id, "asset", "real_estate", "Condo in Makati", 550000000, "PHP", "", "Bought 2021")
        entries += Entry(nextId++, jake.id, jake.id, "liability", "loan", "Student loan", 2400000, "USD", "", "")
        offers += Offer(nextId++, maria.id, 1, "Coffee date", JSONObject().put("venue", "Bo's Coffee, BGC").put("starts_at", "2025-07-05 16:00").put("timezone", "Asia/Manila").put("terms", "Coffee and a walk"), true)
        offers += Offer(nextId++, jake.id, 2, "Junior designer", JSONObject().put("role_title", "Junior Designer").put("employer_company", "Miller Studio").put("currency", "USD").put("compensation", "4200").put("pay_cycle", "month").put("start_date", "2025-08-01"), true)
    }

    private fun add(m: Member) = m.also { members += it }
    private fun currency(city: String) = if (city in listOf("Austin", "Houston", "Dallas", "New York City", "Los Angeles")) "USD" else "PHP"
    private fun jpeg(rgb: Int): ByteArray {
        val img = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 48) for (y in 0 until 48) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    private fun handle(x: HttpExchange) {
        val body = x.requestBody.readBytes()
        var type = "application/json; charset=utf-8"
        val (code, bytes) = try {
            if (!answering) throw Fail(503, "Faction is unavailable")
            val path = x.requestURI.path
            if (path.startsWith("/media/")) {
                val p = synchronized(this) { posts.find { it.id == path.removePrefix("/media/").toLongOrNull() } } ?: throw Fail(404, "No such image")
                type = p.mime
                200 to p.image
            } else if (path.startsWith("/avatars/")) {
                val m = synchronized(this) { members.find { it.id == path.removePrefix("/avatars/").toLongOrNull() } } ?: throw Fail(404, "No such member")
                type = "image/jpeg"
                // One solid colour a member, its hue spread by the member's id.
                200 to jpeg(java.awt.Color.HSBtoRGB((m.id * 0.618034f) % 1f, 0.55f, 0.8f))
            } else {
                if (path != "/api/index.php") throw Fail(404, "Not found")
                // The route carries its own query: "leaderboard?city=X&metric=spent" or "people&q=…".
                val raw = x.requestURI.rawQuery.orEmpty().substringAfter("route=", "")
                val cut = raw.indexOfFirst { it == '?' || it == '&' }
                val route = URLDecoder.decode(if (cut < 0) raw else raw.substring(0, cut), "UTF-8").trim('/')
                val q = if (cut < 0) emptyMap() else raw.substring(cut + 1).split('&').filter { it.isNotEmpty() }
                    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
                200 to synchronized(this) { dispatch(x, route, q, body) }.toString().toByteArray()
            }
        } catch (f: Fail) {
            f.code to JSONObject().put("error", f.message).toString().toByteArray()
        } catch (e: Exception) {
            500 to JSONObject().put("error", e.message ?: "Server error").toString().toByteArray()
        }
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(code, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(x: HttpExchange, route: String, q: Map<String, String>, raw: ByteArray): JSONObject {
        val method = x.requestMethod
        val b by lazy { if (raw.isEmpty()) JSONObject() else runCatching { JSONObject(String(raw)) }.getOrElse { throw Fail(400, "Body is not JSON") } }
        if (route == "register" && method == "POST") return register(b)
        val me = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }?.let(::member)
            ?: throw Fail(401, "Unknown or expired token")
        val s = route.split('/')
        fun id(i: Int) = s.getOrNull(i)?.toLongOrNull() ?: throw Fail(404, "Not found")
        return when {
            method == "GET" && route == "profile/refresh" -> refresh(me)
            method == "GET" && route == "posts" ->
                JSONObject().put("posts", JSONArray(posts.filter { q["feed"] != "following" || it.memberId in me.follows }.sortedByDescending { it.postedAt }.map(::postJson)))
            method == "POST" && route == "posts" -> publish(me, x.requestHeaders.getFirst("X-Faction-Metadata"), raw)
            method == "GET" && route == "leaderboard" -> leaderboard(me, q["city"].orEmpty(), q["metric"] ?: "spent")
            method == "GET" && route == "cities" -> {
                val term = q["q"].orEmpty().trim()
                JSONObject().put("cities", JSONArray((members.map { it.city } + knownCities).distinct().filter { it.contains(term, true) }.sorted()))
            }
            method == "GET" && route == "people" -> people(me, q)
            method == "GET" && s[0] == "members" && s.size == 2 -> publicMember(me, member(id(1)) ?: throw Fail(404, "Member not found"))
            method == "POST" && route == "profile" -> {
                val name = b.optString("name").trim()
                val city = b.optString("city").trim()
                if (name.isEmpty() || city.isEmpty()) throw Fail(400, "Name and city are required")
                me.name = name; me.city = city
                me.legalName = b.optString("legal_name").trim(); me.occupation = b.optString("occupation").trim()
                me.birthDate = b.optString("birth_date").trim(); me.gender = b.optString("gender").trim()
                JSONObject().put("member", selfJson(me))
            }
            method == "POST" && route == "origin-country" -> {
                me.originCountry = b.optString("country_code").trim().uppercase()
                JSONObject().put("member", selfJson(me))
            }
            method == "POST" && route == "social-handles" -> {
                val platform = b.optString("platform").lowercase()
                if (platform !in listOf("instagram", "tiktok")) throw Fail(400, "Unknown platform")
                val handle = b.optString("handle").trim().trimStart('@')
                if (handle.isEmpty()) me.social.remove(platform) else me.social[platform] = handle
                JSONObject().put("member", selfJson(me))
            }
            method == "POST" && route == "profile-labels" -> {
                val arr = b.optJSONArray("labels") ?: JSONArray()
                me.labels.clear(); me.labels += List(arr.length()) { arr.optString(it).trim() }.filter { it.isNotEmpty() }.distinct()
                JSONObject().put("labels", JSONArray(me.labels))
            }
            method == "POST" && route == "preferences" -> {
                me.settings[b.optString("name")] = b.optString("value") in listOf("1", "true")
                JSONObject().put("settings", settingsJson(me))
            }
            method == "POST" && route == "follow" -> {
                val target = member(b.optLong("member_id")) ?: throw Fail(404, "Member not found")
                if (target.id == me.id) throw Fail(400, "You cannot follow yourself")
                val following = b.optBoolean("following", true)
                if (following) me.follows += target.id else me.follows -= target.id
                JSONObject().put("following", following)
            }
            method == "POST" && route == "transactions" -> addTransaction(me, b)
            method == "GET" && route == "transactions/matches" -> {
                // The member's transactions with that merchant (any case) and amount, not yet in a story.
                val linked = posts.mapNotNull { it.transactionId }.toSet()
                JSONObject().put("items", JSONArray(transactions.filter {
                    it.memberId == me.id && it.merchant.equals(q["merchant"].orEmpty().trim(), true) && it.amountMinor == q["amount_minor"]?.toLongOrNull() && it.id !in linked
                }.map(::txnJson)))
            }
            method == "GET" && route == "assets" -> {
                val mine = entries.filter { it.memberId == me.id && it.approved }
                JSONObject().put("entries", JSONArray(mine.map(::entryJson))).put("summary", totals(mine))
                    .put("available", mine.isNotEmpty() || accounts.any { it.memberId == me.id })
            }
            method == "POST" && s[0] == "members" && s.getOrNull(2) == "public-finance" -> {
                val owner = member(id(1)) ?: throw Fail(404, "Member not found")
                val side = b.optString("side")
                val minor = b.optLong("amount_minor")
                if (side !in listOf("asset", "liability")) throw Fail(400, "Side must be asset or liability")
                if (b.optString("name").isBlank() || minor <= 0) throw Fail(400, "Name and an amount above 0 are required")
                val e = Entry(nextId++, owner.id, me.id, side, b.optString("category"), b.optString("name").trim(), minor, b.optString("currency", "PHP"), b.optString("source_url"), b.optString("notes"))
                entries += e
                JSONObject().put("entry", entryJson(e)).put("status", if (e.approved) "approved" else "pending")
            }
            route == "manual-accounts" -> {
                if (method == "POST" && b.optString("action") == "disconnect") {
                    if (!accounts.removeIf { it.id == b.optLong("id") && it.memberId == me.id }) throw Fail(404, "Account not found")
                } else if (method == "POST") {
                    val name = b.optString("account_name").trim()
                    if (name.isEmpty()) throw Fail(400, "Account name is required")
                    accounts += Account(nextId++, me.id, b.optString("provider").trim(), name, b.optString("account_type"), b.optString("last_four"), b.optString("currency", "PHP"))
                }
                JSONObject().put("accounts", JSONArray(accounts.filter { it.memberId == me.id }.map {
                    JSONObject().put("id", it.id).put("provider", it.institution).put("account_name", it.name).put("account_type", it.type).put("last_four", it.lastFour).put("currency", it.currency)
                }))
            }
            method == "GET" && route == "intentions/badges" ->
                JSONObject().put("catalog", JSONArray(badges.map(::badgeJson))).put("selected_ids", JSONArray(me.badgeIds))
            method == "POST" && route == "intention-badges" -> {
                val arr = b.optJSONArray("badge_ids") ?: JSONArray()
                val ids = List(arr.length()) { arr.optInt(it) }
                if (ids.size > 3 || ids.distinct().size != ids.size || ids.any { i -> badges.none { it.id == i } }) throw Fail(400, "Choose up to three different badges")
                me.badgeIds.clear(); me.badgeIds += ids
                JSONObject().put("selected_ids", JSONArray(ids))
            }
            method == "GET" && s[0] == "members" && s.getOrNull(2) == "intentions" && s.getOrNull(4) == "offer" -> {
                val owner = member(id(1)) ?: throw Fail(404, "Member not found")
                val badge = badges.find { it.id.toLong() == id(3) } ?: throw Fail(404, "Badge not found")
                val offer = offers.find { it.memberId == owner.id && it.badgeId == badge.id }?.takeIf { owner.id == me.id || it.status != "draft" }
                JSONObject().put("badge", badgeJson(badge)).put("is_owner", owner.id == me.id).put("offer", offer?.let(::offerJson) ?: JSONObject.NULL)
            }
            method == "POST" && s[0] == "intentions" && s.getOrNull(1) == "badges" && s.getOrNull(3) == "offer" -> {
                val badgeId = id(2).toInt()
                if (badges.none { it.id == badgeId }) throw Fail(404, "Badge not found")
                val enabled = b.optBoolean("enabled")
                val fields = b.optJSONObject("fields") ?: JSONObject()
                val offer = offers.find { it.memberId == me.id && it.badgeId == badgeId }?.also {
                    if (it.status == "filled") throw Fail(409, "This offer is already filled")
                    it.title = b.optString("title"); it.fields = fields; it.enabled = enabled
                } ?: Offer(nextId++, me.id, badgeId, b.optString("title"), fields, enabled).also { offers += it }
                JSONObject().put("offer", offerJson(offer))
            }
            method == "POST" && s[0] == "intentions" && s.getOrNull(1) == "offers" && s.getOrNull(3) == "accept" -> {
                val offer = offers.find { it.id == id(2) && it.status == "published" } ?: throw Fail(404, "Offer is not open")
                if (offer.memberId == me.id) throw Fail(400, "You cannot accept your own offer")
                offer.acceptedBy = me.id
                val e = Engagement(nextId++, offer, me.id, b.optJSONObject("answers") ?: JSONObject(), Instant.now())
                engagements += e
                JSONObject().put("engagement", engagementJson(e))
            }
            method == "GET" && route == "intentions/engagements" -> {
                JSONObject().put("engagements", JSONArray(engagements.filter { it.accepterId == me.id || it.offer.memberId == me.id }.sortedByDescending { it.confirmedAt }.map(::engagementJson)))
            }
            method == "POST" && route == "receipt-scan" ->
                scanReceipt(multipartFile(raw, x.requestHeaders.getFirst("Content-Type").orEmpty()))
            else -> throw Fail(404, "Unknown route: $method $route")
        }
    }

    private fun register(b: JSONObject): JSONObject {
        val secret = b.optString("install_secret")
        if (secret.isBlank()) throw Fail(400, "install_secret is required")
        // A new install becomes a new member with a default name and city; the same secret keeps its member.
        val id = secrets.getOrPut(secret) { add(Member(nextId++, "Sam Rivera", "Manila")).id }
        lastRegistered = member(id)
        val token = UUID.randomUUID().toString()
        tokens[token] = id
        return JSONObject().put("token", token).put("member_id", id)
    }

    private fun refresh(me: Member) = JSONObject().put("member", selfJson(me)).put("member_labels", JSONArray(me.labels))
        .put("cities", JSONArray(members.map { it.city }.distinct().sorted()))
        .put("posts", JSONArray(posts.sortedByDescending { it.postedAt }.map(::postJson)))
        .put("transactions", JSONArray(transactions.filter { it.memberId == me.id }.sortedByDescending { it.occurredAt }.map(::txnJson)))

    private fun publish(me: Member, meta: String?, image: ByteArray): JSONObject {
        val m = runCatching { JSONObject(meta!!) }.getOrElse { throw Fail(400, "X-Faction-Metadata is missing") }
        if (image.isEmpty()) throw Fail(400, "The image is empty")
        if (m.optString("merchant").isBlank()) throw Fail(400, "Merchant is required")
        val t = if (m.has("transaction_id")) transactions.find { it.id == m.optLong("transaction_id") && it.memberId == me.id } ?: throw Fail(404, "Transaction not found") else null
        val p = Post(nextId++, me.id, m.optString("merchant").trim(), m.optString("item").trim(), m.optLong("amount_minor"), t?.currency ?: currency(me.city),
            instant(m.optString("occurred_at")), Instant.now(), image, m.optString("mime", "image/jpeg"), t?.id)
        posts += p
        // A story not linked to a transaction waits for its receipt to be checked.
        return JSONObject().put("post", postJson(p)).put("scanning", t == null)
    }

    private fun addTransaction(me: Member, b: JSONObject): JSONObject {
        val merchant = b.optString("merchant").trim()
        val minor = b.optLong("amount_minor")
        if (merchant.isEmpty() || minor <= 0) throw Fail(400, "Merchant and an amount above 0 are required")
        val key = b.optString("external_id")
        // The same external id from the same member is the same transaction, not a second one.
        val t = transactions.find { key.isNotEmpty() && it.memberId == me.id && it.externalId == key }
            ?: Txn(nextId++, me.id, merchant, b.optString("item").trim(), minor, b.optString("currency", "PHP"), b.optString("source", "manual"),
                b.optString("provider", "Manual"), key, instant(b.optString("occurred_at")), false).also { transactions += it }
        return JSONObject().put("transaction", txnJson(t))
    }

    private fun leaderboard(me: Member, city: String, metric: String): JSONObject {
        if (city.isBlank()) throw Fail(400, "city is required")
        if (metric != "spent") throw Fail(400, "Unknown metric: $metric")
        // Ranked by verified spending; rank_delta and increase compare with the ranking a week ago.
        // A member not ranked a week ago has no rank change.
        val weekAgo = Instant.now().minus(Duration.ofDays(7))
        val before = ranked(city, weekAgo)
        return JSONObject().put("illustrative", false).put("members", JSONArray(ranked(city).mapIndexed { i, m ->
            val now = spent(m)
            val old = spent(m, weekAgo)
            memberJson(m, me).put("spent_minor", now).put("increase", if (old > 0) ((now - old) * 100 / old).toInt() else 0)
                .put("rank_delta", if (m in before) before.indexOf(m) - i else 0).put("intention", m.badgeIds.firstOrNull()?.let { id -> badges.first { it.id == id }.name } ?: JSONObject.NULL)
        }))
    }

    private fun spent(m: Member, before: Instant? = null) = transactions.filter { it.memberId == m.id && it.verified && (before == null || it.occurredAt < before) }.sumOf { it.amountMinor }
    /** Only members whose verified spending is above 0 are ranked. */
    private fun ranked(city: String, before: Instant? = null) = members.filter { it.city.equals(city, true) && spent(it, before) > 0 }.sortedWith(compareByDescending<Member> { spent(it, before) }.thenBy { it.id })

    private fun people(me: Member, q: Map<String, String>): JSONObject {
        val term = q["q"].orEmpty().trim()
        val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val found = members.filter { term.isEmpty() || it.name.contains(term, true) || it.occupation.contains(term, true) }.sortedBy { it.name }
        val page = found.drop(offset).take(limit)
        return JSONObject().put("people", JSONArray(page.map { memberJson(it, me) }))
            .put("has_more", offset + page.size < found.size).put("next_offset", offset + page.size)
    }

    private fun publicMember(me: Member, m: Member): JSONObject {
        val visible = entries.filter { it.memberId == m.id && it.approved }
        return JSONObject().put("member", memberJson(m, me)).put("financial_entries", JSONArray(visible.map(::entryJson)))
            .put("financial_totals", totals(visible)).put("can_add_entry", true)
            .put("my_pending_count", entries.count { it.memberId == m.id && !it.approved && it.addedBy == me.id })
            .put("labels", JSONArray(m.labels)).put("viewer_following", m.id in me.follows)
            .put("social_accounts", JSONArray(m.social.map { (k, v) -> JSONObject().put("platform", k).put("handle", v) }))
            .put("following_profiles", JSONArray(m.follows.mapNotNull(::member).map {
                JSONObject().put("id", it.id).put("name", it.name).put("avatar_url", avatarUrl(it.id)).put("city", it.city).put("occupation", it.occupation)
            }))
            .put("badges", JSONArray(m.badgeIds.mapNotNull { id -> badges.find { it.id == id } }.map(::badgeJson)))
    }

    /** A private member's birth date and age are left out for everyone else. */
    private fun memberJson(m: Member, viewer: Member?): JSONObject {
        val hidden = viewer != null && viewer.id != m.id && m.settings["private_by_default"] == true
        val age = runCatching { Period.between(LocalDate.parse(m.birthDate), LocalDate.now()).years }.getOrDefault(0)
        return JSONObject().put("id", m.id).put("name", m.name).put("avatar_url", avatarUrl(m.id)).put("age", if (hidden) 0 else age)
            .put("birth_date", if (hidden) "" else m.birthDate).put("gender", m.gender).put("origin_country", m.originCountry)
            .put("occupation", m.occupation).put("city", m.city)
            .put("identity_status", if (transactions.any { it.memberId == m.id && it.verified }) "verified" else "unverified")
            .put("instagram_handle", m.social["instagram"] ?: "").put("tiktok_handle", m.social["tiktok"] ?: "")
            .put("private_by_default", m.settings["private_by_default"] == true)
    }

    private fun selfJson(m: Member) = memberJson(m, null).put("legal_name", m.legalName).put("settings", settingsJson(m))
    private fun settingsJson(m: Member) = JSONObject().also { o -> m.settings.forEach { (k, v) -> o.put(k, v) } }

    private fun postJson(p: Post): JSONObject {
        val m = member(p.memberId)!!
        return JSONObject().put("id", p.id).put("member_id", m.id).put("username", m.name).put("avatar_url", avatarUrl(m.id))
            .put("image_url", "$origin/media/${p.id}").put("merchant", p.merchant).put("item", p.item)
            .put("amount_label", money(p.amountMinor, p.currency)).put("posted_at_ms", p.postedAt.toEpochMilli())
            .put("created_at", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(p.postedAt.atZone(ZoneId.of("Asia/Manila"))))
            .put("is_example", 0)
    }

    private fun avatarUrl(memberId: Long) = "$origin/avatars/$memberId"

    private fun txnJson(t: Txn) = JSONObject().put("id", t.id).put("merchant", t.merchant).put("item", t.item).put("category", "purchase")
        .put("currency", t.currency).put("amount_minor", t.amountMinor).put("direction", "debit")
        .put("status", if (t.verified) "verified" else "unverified").put("verified", t.verified).put("source_type", t.source)
        .put("occurred_at", t.occurredAt.toString())

    private fun entryJson(e: Entry) = JSONObject().put("id", e.id).put("side", e.side).put("category", e.category).put("name", e.name)
        .put("currency", e.currency).put("amount_minor", e.amountMinor).put("source_url", e.sourceUrl).put("note", e.note).put("notes", e.note)
        .put("evidence_status", if (e.sourceUrl.isBlank()) "self_reported" else "source_linked")

    private fun totals(list: List<Entry>) = JSONObject().also { o ->
        list.groupBy { it.currency }.forEach { (cur, es) ->
            o.put(cur, JSONObject().put("assets_minor", es.filter { it.side == "asset" }.sumOf { it.amountMinor }).put("liabilities_minor", es.filter { it.side == "liability" }.sumOf { it.amountMinor }))
        }
    }

    private fun badgeJson(b: Badge) = JSONObject().put("id", b.id).put("name", b.name).put("category", b.category).put("kind", b.kind)

    private fun offerJson(o: Offer) = JSONObject().put("id", o.id).put("title", o.title).put("fields", o.fields).put("status", o.status)

    /** The engagement carries the offer's fields and the answers at its top level too (answers win), as the cards read them. */
    private fun engagementJson(e: Engagement): JSONObject {
        val o = JSONObject().put("id", e.id).put("kind", badges.first { it.id == e.offer.badgeId }.kind)
            .put("status", "confirmed").put("title", e.offer.title).put("owner_name", member(e.offer.memberId)?.name)
            .put("accepter_name", member(e.accepterId)?.name).put("offer_snapshot", JSONObject(e.offer.fields.toString()))
            .put("acceptance_json", e.answers).put("confirmed_at", e.confirmedAt.toString())
        listOf(e.answers, e.offer.fields).forEach { src -> src.keys().forEach { k -> if (!o.has(k)) o.put(k, src.get(k)) } }
        return o
    }

    private fun money(minor: Long, cur: String) = (if (cur == "PHP") "₱" else if (cur == "USD") "$" else "$cur ") + String.format(Locale.US, "%,.2f", minor / 100.0)
    private fun instant(s: String) = runCatching { Instant.parse(s) }.getOrDefault(Instant.now())

    companion object {
        /** Starts a stub on 127.0.0.1 at port (0 picks a free one), seeded and answering. */
        fun start(port: Int = 0): StubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val stub = StubServer(http)
            http.createContext("/") {
                stub.inFlight.incrementAndGet()
                try { stub.handle(it) } finally { stub.lastAnsweredAt = System.nanoTime(); stub.inFlight.decrementAndGet() }
            }
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "faction-stub").apply { isDaemon = true } }
            http.start()
            return stub
        }
    }
}
