/*
 * Keeps the app's live server data in Compose snapshot state, so screens reading these lists, maps
 * and fields recompose when a loader writes them. Each set function takes one decoded JSON
 * response, turns its objects into model rows with defaults, skips array entries that are not
 * objects, and replaces the matching state. Most loaders also write memberIds, a shared name-to-id
 * map where the latest write for a name wins. setData marks the connection live and clears loading
 * and error, while failure stops loading and stores a message. humanProfileSubtitle and
 * toDirectoryPerson are helpers for the rankings and directory loaders.
 */
package com.jalrelin.faction.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.jalrelin.faction.ui.screens.HomeRefreshAction
import com.jalrelin.faction.ui.screens.addManualTransaction
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject


object LiveFactionData {
    val posts = mutableStateListOf<FeedPost>()
    val cities = mutableStateListOf<String>()
    val cityMembers = mutableStateListOf<CityMember>()
    /**
     * Name-to-id lookup filled by setData, setPosts, setRankings, setDirectory and
     * setPublicMember; a name seen again overwrites its earlier id.
     */
    val memberIds = mutableStateMapOf<String, Long>()
    val transactions = mutableStateListOf<LedgerEntry>()
    val assetEntries = mutableStateListOf<AssetEntry>()
    val directoryPeople = mutableStateListOf<DirectoryPerson>()
    var directoryQuery by mutableStateOf("")
    /**
     * directoryHasMore and directoryNextOffset are written only by setDirectory, from the page's
     * has_more and next_offset.
     */
    var directoryHasMore by mutableStateOf(false)
    var directoryNextOffset by mutableIntStateOf(0)
    var directoryLoading by mutableStateOf(false)
    /**
     * Keyed by the name the caller asked for in setPublicMember, not by the name the server
     * returns.
     */
    val publicMembers = mutableStateMapOf<String, PublicMember>()
    val manualFinancialAccounts = mutableStateListOf<ManualFinancialAccount>()
    val memberLabels = mutableStateListOf<String>()
    /**
     * Stays 0 until a response with a "member" object reaches setData.
     */
    var selfMemberId by mutableStateOf(0L)
    var sharedText by mutableStateOf<String?>(null)
    var memberName by mutableStateOf("")
    var memberLegalName by mutableStateOf("")
    var memberCity by mutableStateOf("")
    var memberOccupation by mutableStateOf("")
    var memberBirthDate by mutableStateOf("")
    var memberGender by mutableStateOf("")
    var memberOriginCountry by mutableStateOf("")
    var memberInstagramHandle by mutableStateOf("")
    var memberTikTokHandle by mutableStateOf("")
    var isConnected by mutableStateOf(false)
    /**
     * Starts true so screens show a loading state until setData or failure first runs.
     */
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    var illustrativeRankings by mutableStateOf(false)
    var balancesAvailable by mutableStateOf(false)
    /**
     * Each key of the assets "summary" object maps to a pair of (assets_minor, liabilities_minor).
     */
    var assetSummaries by mutableStateOf<Map<String, Pair<Long, Long>>>(emptyMap())

    /**
     * Only sections present in the payload are replaced; a missing "cities" or "posts" array
     * leaves the old contents in place.
     */
    fun setData(j: JSONObject) {
        j.optJSONObject("member")?.let { m ->
            selfMemberId = m.optLong("id")
            memberName = m.optString("name", "")
            memberLegalName = m.optString("legal_name", "").takeIf { it != "null" }.orEmpty()
            // Registers the member under their display name so lookups by name also find the
            // current member.
            memberIds[memberName] = selfMemberId
            memberCity = m.optString("city", "")
            memberOccupation = m.optString("occupation", "")
            memberBirthDate = m.optString("birth_date", "").takeIf { it != "null" }.orEmpty()
            memberOriginCountry = m.optString("origin_country", "").takeIf { it != "null" }.orEmpty()
            memberGender = m.optString("gender", "").takeIf { it != "null" }.orEmpty()
            memberInstagramHandle = m.optString("instagram_handle", "").takeIf { it != "null" }.orEmpty()
            memberTikTokHandle = m.optString("tiktok_handle", "").takeIf { it != "null" }.orEmpty()
        }
        j.optJSONArray("member_labels")?.let { arr ->
            memberLabels.clear()
            // Blank labels are skipped, so the list can be shorter than the JSON array.
            for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let(memberLabels::add)
        }
        j.optJSONArray("cities")?.let { arr ->
            cities.clear()
            for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let(cities::add)
        }
        j.optJSONArray("posts")?.let { setPosts(it) }
        j.optJSONArray("transactions")?.let { setTransactions(it) }
        // Reaching this point counts as a successful load even when every section was missing.
        isConnected = true
        loading = false
        error = null
    }

    /**
     * Builds the whole new post list first, then swaps it into posts.
     */
    fun setPosts(list: JSONArray) {
        val next = List(list.length()) { index ->
            val p = list.optJSONObject(index) ?: return@List null
            // Prefer the server's epoch time; otherwise parse created_at as Manila local time, falling back to now.
            val ms = p.optLong("posted_at_ms").takeIf { it > 0L }
                ?: runCatching {
                    // The space becomes "T" so a "yyyy-MM-dd HH:mm:ss" value parses as an ISO
                    // local date-time; a missing or malformed value throws and falls back to the
                    // current time.
                    LocalDateTime.parse(p.optString("created_at").replace(" ", "T"))
                        .atZone(ZoneId.of("Asia/Manila"))
                        .toInstant()
                        .toEpochMilli()
                }.getOrElse { System.currentTimeMillis() }
            // Records each poster's id under their username.
            memberIds[p.optString("username")] = p.optLong("member_id")
            // cityRank is always 0 here, and receiptNo is "ILLUSTRATIVE" only when is_example is
            // 1, otherwise "PENDING".
            FeedPost(
                id = p.optInt("id"),
                username = p.optString("username"),
                cityRank = 0,
                avatarUrl = p.optString("avatar_url"),
                imageUrl = p.optString("image_url"),
                merchant = p.optString("merchant"),
                item = p.optString("item"),
                amount = p.optString("amount_label"),
                postedAtMillis = ms,
                receiptNo = if (p.optInt("is_example") == 1) "ILLUSTRATIVE" else "PENDING"
            )
        }.filterNotNull()
        posts.clear()
        posts.addAll(next)
    }

    fun setTransactions(list: JSONArray) {
        val next = List(list.length()) { index ->
            val p = list.optJSONObject(index) ?: return@List null
            // Currency defaults to "PHP", and verified accepts either a boolean true or a numeric
            // 1.
            LedgerEntry(
                id = p.optLong("id"),
                merchant = p.optString("merchant"),
                item = p.optString("item"),
                category = p.optString("category"),
                currency = p.optString("currency", "PHP"),
                amountMinor = p.optLong("amount_minor"),
                direction = p.optString("direction"),
                status = p.optString("status"),
                verified = p.optBoolean("verified") || p.optInt("verified") == 1,
                source = p.optString("source_type"),
                time = p.optString("occurred_at")
            )
        }.filterNotNull()
        transactions.clear()
        transactions.addAll(next)
    }

    fun setAssets(j: JSONObject) {
        // A missing "entries" array clears assetEntries to empty rather than keeping old rows.
        val entries = j.optJSONArray("entries") ?: JSONArray()
        val parsed = List(entries.length()) { index ->
            val p = entries.optJSONObject(index) ?: return@List null
            AssetEntry(
                id = p.optLong("id"),
                side = p.optString("side"),
                category = p.optString("category"),
                name = p.optString("name"),
                notes = p.optString("notes"),
                currency = p.optString("currency", "PHP"),
                amountMinor = p.optLong("amount_minor"),
                evidenceStatus = p.optString("evidence_status", "self_reported")
            )
        }.filterNotNull()
        assetEntries.clear()
        assetEntries.addAll(parsed)
        // Defaults to false when the response has no "available" flag.
        balancesAvailable = j.optBoolean("available", false)
        val summaryJson = j.optJSONObject("summary")
        // A new map replaces the old one; with no "summary" object it becomes empty.
        assetSummaries = buildMap {
            summaryJson?.keys()?.forEach { code ->
                summaryJson.optJSONObject(code)?.let {
                    put(code, it.optLong("assets_minor") to it.optLong("liabilities_minor"))
                }
            }
        }
    }

    /**
     * Rebuilds cityMembers from scratch in the order of the "members" array.
     */
    fun setRankings(j: JSONObject) {
        illustrativeRankings = j.optBoolean("illustrative", false)
        val arr = j.optJSONArray("members") ?: JSONArray()
        cityMembers.clear()
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            // Uses spent_minor, falling back to value_minor, then to 0.
            val minor = m.optLong("spent_minor", m.optLong("value_minor", 0L))
            val occ = m.optString("occupation", "").trim()
            var city = m.optString("city", "").trim()
            // "New York City" is shortened so it matches "New York" in the subtitle.
            if (city == "New York City") city = "New York"
            // Ages outside 1..125, including a missing age read as 0, become null and are left out
            // of the subtitle.
            val age = m.optInt("age", 0).takeIf { it in 1..125 }
            val subtitle = humanProfileSubtitle(age, occ, city)
            memberIds[m.optString("name")] = m.optLong("id")
            // Rank follows the JSON index, so a skipped non-object entry still uses up a rank
            // number; spent rounds to whole dollars, e.g. 123456 minor units gives "$1,235".
            cityMembers.add(
                CityMember(
                    rank = i + 1,
                    name = m.optString("name"),
                    subtitle = subtitle,
                    avatarUrl = m.optString("avatar_url"),
                    spent = String.format(Locale.US, "$%,.0f", minor / 100.0),
                    increase = m.optInt("increase", 0),
                    rankChange = m.optInt("rank_delta", 0),
                    intention = if (m.isNull("intention")) null else m.optString("intention").takeUnless { it.isBlank() || it.equals("null", ignoreCase = true) }
                )
            )
        }
    }

    /**
     * With reset the list restarts, as for a new query; without it the page is appended as the
     * next page.
     */
    fun setDirectory(j: JSONObject, reset: Boolean) {
        val arr = j.optJSONArray("people") ?: JSONArray()
        val parsed = List(arr.length()) { i ->
            arr.optJSONObject(i)?.let(::toDirectoryPerson)
        }.filterNotNull()
        if (reset) directoryPeople.clear()
        // Skip people already listed on an earlier page.
        val seen = directoryPeople.map { it.id }.toHashSet()
        // HashSet.add returns false for an id already present, so only new people are appended.
        parsed.forEach { person ->
            if (seen.add(person.id)) directoryPeople.add(person)
        }
        directoryHasMore = j.optBoolean("has_more", false)
        // With no next_offset the offset is the merged list size, e.g. 20 existing plus a page of
        // 20 with 2 repeats gives 38.
        directoryNextOffset = j.optInt("next_offset", directoryPeople.size)
        // Every parsed person updates memberIds, including those skipped as duplicates.
        parsed.forEach { person -> memberIds[person.name] = person.id }
    }

    fun setPublicMember(profileName: String, j: JSONObject) {
        // Without a "member" object nothing is stored and publicMembers keeps any earlier profile.
        val m = j.optJSONObject("member") ?: return
        val financialArr = j.optJSONArray("financial_entries") ?: JSONArray()
        val financialEntries = List(financialArr.length()) { index ->
            val p = financialArr.optJSONObject(index) ?: return@List null
            PublicFinancialEntry(
                id = p.optLong("id"),
                side = p.optString("side"),
                category = p.optString("category"),
                name = p.optString("name"),
                currency = p.optString("currency"),
                amountMinor = p.optLong("amount_minor"),
                sourceUrl = p.optString("source_url"),
                note = p.optString("note")
            )
        }.filterNotNull()
        // Same (assets_minor, liabilities_minor) pairing as assetSummaries, keyed by the keys of
        // "financial_totals".
        val totals = buildMap {
            j.optJSONObject("financial_totals")?.let { tj ->
                tj.keys().forEach { code ->
                    tj.optJSONObject(code)?.let {
                        put(code, it.optLong("assets_minor") to it.optLong("liabilities_minor"))
                    }
                }
            }
        }
        val labels = buildList {
            j.optJSONArray("labels")?.let { arr ->
                for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
        val socialArr = j.optJSONArray("social_accounts") ?: JSONArray()
        var ig = ""
        var tt = ""
        // Only "instagram" and "tiktok" are read; the first non-empty handle for each platform
        // wins, and other platforms are ignored.
        for (i in 0 until socialArr.length()) {
            val a = socialArr.optJSONObject(i) ?: continue
            val handle = a.optString("handle", "").takeIf { it != "null" }.orEmpty()
            when (a.optString("platform")) {
                "instagram" -> if (ig.isEmpty()) ig = handle
                "tiktok" -> if (tt.isEmpty()) tt = handle
            }
        }
        val followingArr = j.optJSONArray("following_profiles") ?: JSONArray()
        val following = List(followingArr.length()) { i ->
            val p = followingArr.optJSONObject(i) ?: return@List null
            FollowedProfile(
                id = p.optLong("id"),
                name = p.optString("name"),
                avatarUrl = p.optString("avatar_url"),
                city = p.optString("city"),
                occupation = p.optString("occupation")
            )
        }.filterNotNull()
        val badgesArr = j.optJSONArray("badges") ?: JSONArray()
        val badges = List(badgesArr.length()) { i ->
            val b = badgesArr.optJSONObject(i) ?: return@List null
            IntentionBadge(
                id = b.optInt("id"),
                name = b.optString("name"),
                category = b.optString("category"),
                kind = b.optString("kind", "general")
            )
        }.filterNotNull()
        // An age of 0 or less, including a missing one, becomes null.
        val profile = PublicMember(
            id = m.optLong("id"),
            name = m.optString("name"),
            avatarUrl = m.optString("avatar_url"),
            age = m.optInt("age").takeIf { it > 0 },
            birthDate = m.optString("birth_date").takeIf { it != "null" }.orEmpty(),
            gender = m.optString("gender").takeIf { it != "null" }.orEmpty(),
            originCountry = m.optString("origin_country").takeIf { it != "null" }.orEmpty(),
            occupation = m.optString("occupation"),
            city = m.optString("city"),
            status = m.optString("identity_status", "unverified"),
            financialEntries = financialEntries,
            financialTotals = totals,
            canAddEntry = j.optBoolean("can_add_entry"),
            pendingCount = j.optInt("my_pending_count"),
            labels = labels,
            instagramHandle = ig,
            tiktokHandle = tt,
            viewerFollowing = j.optBoolean("viewer_following"),
            followingProfiles = following,
            badges = badges
        )
        // Stored under the requested name, while memberIds uses the name the server returned.
        publicMembers[profileName] = profile
        memberIds[profile.name] = profile.id
    }

    /**
     * The JSON "provider" feeds institution and "account_name" feeds name, and the list is fully
     * replaced.
     */
    fun setManualAccounts(j: JSONObject) {
        val arr = j.optJSONArray("accounts") ?: JSONArray()
        val parsed = List(arr.length()) { index ->
            val p = arr.optJSONObject(index) ?: return@List null
            ManualFinancialAccount(
                id = p.optLong("id"),
                institution = p.optString("provider"),
                name = p.optString("account_name"),
                accountType = p.optString("account_type"),
                lastFour = p.optString("last_four").takeIf { it != "null" }.orEmpty(),
                currency = p.optString("currency")
            )
        }.filterNotNull()
        manualFinancialAccounts.clear()
        manualFinancialAccounts.addAll(parsed)
    }

    /**
     * Leaves all loaded data as it was; only the loading flag and error message change.
     */
    fun failure(t: Throwable) {
        loading = false
        error = t.message ?: "Network unavailable"
    }

    // "Retry connection" on Home loads the profile again; refresh clears or resets the error.
    suspend fun retry(context: Context) = HomeRefreshAction(context)()

    // The Transactions form keeps its own fields, so only the values go to the shared save.
    suspend fun createTransaction(context: Context, merchant: String, item: String, currency: String, minor: Long) =
        addManualTransaction(context, minor, mutableStateOf(merchant), mutableStateOf(item), mutableStateOf(currency), mutableStateOf(true), mutableStateOf(""))
}


/**
 * Builds text like "29yo Senior UX designer in Manila" from 29, "Senior UX Designer" and "Manila";
 * an age outside 1..125 is dropped.
 */
fun humanProfileSubtitle(age: Int?, occupation: String, city: String): String {
    val ageText = age?.takeIf { it in 1..125 }?.let { "${it}yo" }.orEmpty()
    // Keeps the first word and short all-caps acronyms as written, lowercases the rest
    val occupationText = occupation.trim()
        .split(Regex("\\s+"))
        .filter(String::isNotBlank)
        .mapIndexed { index, word ->
            if (index == 0 || (word.length <= 3 && word.all(Char::isUpperCase))) word else word.lowercase()
        }
        .joinToString(" ")
    // Age and occupation join with one space, skipping whichever is empty.
    val descriptor = listOf(ageText, occupationText)
        .filter(String::isNotBlank)
        .joinToString(" ")
    val cityName = city.trim()
    // With only a city the result is "In Davao"; with nothing at all it is an empty string.
    return when {
        cityName.isBlank() -> descriptor
        descriptor.isBlank() -> "In $cityName"
        else -> "$descriptor in $cityName"
    }
}

// JSON nulls come back from optString as the literal "null"; those map to empty strings
fun toDirectoryPerson(j: JSONObject) = DirectoryPerson(
    id = j.optLong("id"),
    name = j.optString("name"),
    avatarUrl = j.optString("avatar_url"),
    age = j.optInt("age").takeIf { it > 0 },
    birthDate = j.optString("birth_date").takeIf { it != "null" }.orEmpty(),
    gender = j.optString("gender").takeIf { it != "null" }.orEmpty(),
    originCountry = j.optString("origin_country").takeIf { it != "null" }.orEmpty(),
    occupation = j.optString("occupation").takeIf { it != "null" }.orEmpty(),
    city = j.optString("city").takeIf { it != "null" }.orEmpty(),
    status = j.optString("identity_status", "unverified"),
    instagramHandle = j.optString("instagram_handle").takeIf { it != "null" }.orEmpty(),
    tiktokHandle = j.optString("tiktok_handle").takeIf { it != "null" }.orEmpty(),
)
