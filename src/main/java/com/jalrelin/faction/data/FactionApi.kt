/*
 * A singleton client for a JSON web API, keyed by a route name. Each public suspend function moves
 * to the IO dispatcher and goes through `get` or `post`, or opens a connection itself with `conn`,
 * and `result` turns the reply into a JSONObject or an exception. `token` lazily registers this
 * install and caches the bearer token in shared preferences, so any authorized call can come
 * first. Some functions wrap their outcome in a Result and hand it to LiveFactionData's setters or
 * `failure`; the others let exceptions reach the caller.
 */
package com.jalrelin.faction.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object FactionApi {
    /**
     * A system property overrides the build-time origin. Trailing slashes are trimmed, so an
     * origin ending in "/" or "//" still gives a single "/api". Routes are appended unencoded, so
     * query parts inside a route such as "leaderboard?city=..." become extra parameters of the
     * index.php URL.
     */
    private val BASE = System.getProperty("faction.api.origin", com.jalrelin.faction.BuildConfig.FACTION_API_ORIGIN).trimEnd('/') + "/api/index.php?route="

    /**
     * Using the application context keeps no Activity alive. The file holds two keys: "token" and
     * "install_secret".
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("faction_session", Context.MODE_PRIVATE)

    /**
     * No network traffic happens here; the request goes out when the body stream or response code
     * is first used. Timeouts are in milliseconds. The Authorization header is left out only when
     * the token is null, as in registration.
     */
    internal fun conn(route: String, method: String, token: String? = null): HttpURLConnection {
        val c = (URL(BASE + route).openConnection() as HttpURLConnection)
        c.requestMethod = method
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        c.setRequestProperty("Accept", "application/json")
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        return c
    }

    /**
     * Reading responseCode is what sends the request. A missing stream or blank body becomes "{}",
     * so an empty 204 parses. A non-2xx reply throws with the server's "error" text, or a generic
     * message. A body that is not JSON throws JSONException for any status.
     */
    internal fun result(c: HttpURLConnection): JSONObject {
        val code = c.responseCode
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty().ifBlank { "{}" }
        val json = JSONObject(body)
        if (code !in 200..299) throw IllegalStateException(json.optString("error", "Server request failed"))
        return json
    }

    /**
     * The body is the JSON text encoded as UTF-8. The connection is disconnected in every case,
     * including failures while writing.
     */
    internal fun post(route: String, data: JSONObject, token: String?): JSONObject {
        val c = conn(route, "POST", token)
        return try {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(data.toString().toByteArray()) }
            result(c)
        } finally { c.disconnect() }
    }

    // Returns the cached session token, registering this install with the server when none is stored.
    // Synchronized so that calls starting together register the install once.
    @Synchronized
    internal fun token(context: Context): String {
        val p = prefs(context)
        p.getString("token", null)?.let { return it }
        // The secret is saved before registering, so a failed register call is retried later with
        // the same secret rather than a new one. Two UUIDs give 72 characters including hyphens.
        val secret = p.getString("install_secret", null) ?: "${UUID.randomUUID()}${UUID.randomUUID()}".also {
            p.edit().putString("install_secret", it).apply()
        }
        // There is no token yet, so this call is unauthenticated.
        val response = post("register", JSONObject().put("install_secret", secret), null)
        val tok = response.getString("token")
        p.edit().putString("token", tok).apply()
        return tok
    }

    internal fun get(context: Context, route: String): JSONObject {
        val c = conn(route, "GET", token(context))
        return try {
            result(c)
        } catch (error: Exception) {
            // An expired token is dropped and the request retried once with a fresh one.
            if (c.responseCode != 401) throw error
            // With the token gone, `token` registers again using the stored install secret and
            // gets a fresh token.
            prefs(context).edit().remove("token").apply()
            val retry = conn(route, "GET", token(context))
            // Only one retry is made: a second 401 propagates as the exception from `result`. The
            // first connection is still closed by the outer finally.
            try { result(retry) } finally { retry.disconnect() }
        } finally { c.disconnect() }
    }

    /**
     * The onSuccess and onFailure callbacks run after withContext returns, so they run on the
     * caller's dispatcher, not on IO.
     */
    suspend fun refresh(context: Context): Result<JSONObject> = withContext(Dispatchers.IO) { runCatching {
        get(context, "profile/refresh")
    } }.onSuccess(LiveFactionData::setData).onFailure(LiveFactionData::failure)

    suspend fun feed(context: Context, following: Boolean): Result<JSONArray> = withContext(Dispatchers.IO) { feedBlock(following, context) }

    /**
     * The city is URL-encoded, but the metric is inserted as is, so it must already be safe in a
     * query string.
     */
    suspend fun leaderboard(context: Context, city: String, metric: String = "spent"): Result<JSONObject> = withContext(Dispatchers.IO) { runCatching {
        get(context, "leaderboard?city=${java.net.URLEncoder.encode(city, "UTF-8")}&metric=${metric}")
    } }.onSuccess(LiveFactionData::setRankings).onFailure(LiveFactionData::failure)

    /**
     * This throws on failure rather than returning a Result. The key is sent as external_id.
     * occurred_at is the current instant in ISO-8601 UTC.
     */
    suspend fun addTransaction(context: Context, merchant: String, item: String, minor: Long, currency: String, source: String, key: String, provider: String = "Manual"): JSONObject = withContext(Dispatchers.IO) {
        post("transactions", JSONObject().put("merchant", merchant).put("item", item)
            .put("amount_minor", minor).put("currency", currency).put("source", source)
            .put("provider", provider)
            .put("external_id", key).put("occurred_at", java.time.Instant.now().toString()), token(context))
    }

    suspend fun assets(context: Context): Result<JSONObject> = withContext(Dispatchers.IO) { runCatching {
        get(context, "assets")
    } }.onSuccess(LiveFactionData::setAssets).onFailure(LiveFactionData::failure)

    /**
     * The Result is returned only to the caller; nothing is forwarded to LiveFactionData.
     */
    suspend fun updateProfile(
        context: Context,
        name: String,
        city: String,
        occupation: String,
        birthDate: String,
        gender: String,
        legalName: String,
    ): Result<JSONObject> = withContext(Dispatchers.IO) { runCatching {
        post(
            "profile",
            JSONObject()
                .put("display_name", name)
                .put("legal_name", legalName)
                .put("city", city)
                .put("occupation", occupation)
                .put("date_of_birth", birthDate)
                .put("gender", gender),
            token(context),
        )
    } }

    suspend fun setOriginCountry(context: Context, countryCode: String): Result<JSONObject> =
        withContext(Dispatchers.IO) { runCatching {
            post("profile/origin", JSONObject().put("origin_country", countryCode), token(context))
        } }

    /**
     * By default this sends an empty query with offset 0.
     */
    suspend fun searchPeople(context: Context, search: String = "", offset: Int = 0): Result<JSONObject> =
        withContext(Dispatchers.IO) { runCatching {
            get(context, "people?q=${java.net.URLEncoder.encode(search, "UTF-8")}&offset=$offset")
        } }

    suspend fun saveSocialHandle(context: Context, platform: String, handle: String): Result<JSONObject> =
        withContext(Dispatchers.IO) { runCatching {
            post("profile/social", JSONObject().put("platform", platform).put("handle", handle), token(context))
        } }

    /**
     * The name is never sent. It is only passed with the response to setPublicMember, and failures
     * are not forwarded.
     */
    suspend fun publicMember(context: Context, name: String, id: Long): Result<JSONObject> =
        withContext(Dispatchers.IO) { runCatching {
            get(context, "members/$id")
        } }.onSuccess { LiveFactionData.setPublicMember(name, it) }

    suspend fun addPublicFinancialEntry(
        context: Context,
        memberId: Long,
        side: String,
        category: String,
        name: String,
        minor: Long,
        currency: String,
        sourceUrl: String,
        note: String,
    ): JSONObject = withContext(Dispatchers.IO) {
        post(
            "members/$memberId/public-finance",
            JSONObject()
                .put("side", side)
                .put("category", category)
                .put("name", name)
                .put("amount_minor", minor)
                .put("currency", currency)
                .put("source_url", sourceUrl)
                .put("notes", note),
            token(context),
        )
    }

    suspend fun fetchManualFinancialAccounts(context: Context) {
        withContext(Dispatchers.IO) { fetchManualFinancialAccountsBlock(context) }
    }

    suspend fun addManualFinancialAccount(
        context: Context,
        institution: String,
        name: String,
        accountType: String,
        lastFour: String,
        currency: String,
    ) {
        withContext(Dispatchers.IO) { addManualFinancialAccountBlock(institution, name, accountType, lastFour, currency, context) }
    }

    suspend fun disconnectManualFinancialAccount(context: Context, id: Long) {
        withContext(Dispatchers.IO) { disconnectManualFinancialAccountBlock(id, context) }
    }

    /**
     * A request or decoding error propagates as an exception.
     */
    suspend fun intentionBadges(context: Context): IntentionBadgeCatalog =
        withContext(Dispatchers.IO) { decodeIntentionBadges(get(context, "intentions/badges")) }

    suspend fun intentionOffer(context: Context, memberId: Long, badgeId: Int): JSONObject =
        withContext(Dispatchers.IO) { get(context, "members/$memberId/intentions/$badgeId/offer") }

    suspend fun updateIntentionOffer(
        context: Context,
        badgeId: Int,
        title: String,
        fields: JSONObject,
        enabled: Boolean,
    ): JSONObject = withContext(Dispatchers.IO) {
        post(
            "intentions/badges/$badgeId/offer",
            JSONObject()
                .put("title", title)
                .put("fields", fields)
                .put("enabled", enabled),
            token(context),
        )
    }

    suspend fun acceptIntentionOffer(
        context: Context,
        offerId: Long,
        details: JSONObject,
    ): JSONObject = withContext(Dispatchers.IO) {
        post(
            "intentions/offers/$offerId/accept",
            JSONObject().put("answers", details),
            token(context),
        )
    }

    suspend fun intentionEngagements(context: Context): JSONObject =
        withContext(Dispatchers.IO) { get(context, "intentions/engagements") }

    suspend fun saveIntentionBadges(context: Context, badgeIds: List<Int>): Result<JSONObject> =
        withContext(Dispatchers.IO) { runCatching {
            // JSONArray(collection) sends the ids in list order, duplicates included.
            post("profile/intentions", JSONObject().put("badge_ids", JSONArray(badgeIds)), token(context))
        } }

    suspend fun saveProfileLabels(context: Context, labels: List<String>): Result<JSONObject> =
        withContext(Dispatchers.IO) { runCatching {
            post("profile/labels", JSONObject().put("labels", JSONArray(labels)), token(context))
        } }

    // Sends the wanted state, so the Follow button and a repeated tap ask for the same thing.
    suspend fun setFollowing(context: Context, id: Long, following: Boolean): Result<JSONObject> =
        withContext(Dispatchers.IO) { runCatching { followBlock(id, following, context) } }

    /**
     * The same body, {"user_id": id}, is sent with POST to follow and with DELETE to unfollow.
     * Errors propagate from `result`.
     */
    suspend fun follow(context: Context, id: Long, following: Boolean): JSONObject = withContext(Dispatchers.IO) {
        val c = conn("follow", if (following) "POST" else "DELETE", token(context))
        try {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(JSONObject().put("user_id", id).toString().toByteArray()) }
            result(c)
        } finally { c.disconnect() }
    }

    suspend fun setting(context: Context, name: String, value: String): JSONObject = withContext(Dispatchers.IO) {
        val c = conn("settings", "POST", token(context))
        try {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The value is reduced to a boolean stored under the given key. For example,
            // setting(ctx, "x", "1") sends {"x":true}, and "0", "true" or "" all send false.
            c.outputStream.use { it.write(JSONObject().put(name, value == "1").toString().toByteArray()) }
            result(c)
        } finally { c.disconnect() }
    }

    /**
     * The file's bytes are streamed unchanged as the request body. A missing file throws before
     * any response is read, and the connection is still disconnected.
     */
    suspend fun scanReceipt(context: Context, receiptPath: String): JSONObject = withContext(Dispatchers.IO) {
        val c = conn("receipt/scan", "POST", token(context))
        try {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "image/jpeg")
            c.outputStream.use { out -> java.io.File(receiptPath).inputStream().use { it.copyTo(out) } }
            result(c)
        } finally { c.disconnect() }
    }

    suspend fun transactionMatches(context: Context, merchant: String, amount: String): JSONArray = withContext(Dispatchers.IO) {
        // The amount is parsed as a decimal and scaled to minor units, so "12.5" gives 1250. Text
        // that does not parse, such as "12,50" or "", counts as 0. The reply must contain an
        // "items" array, or getJSONArray throws.
        val amountMinor = kotlin.math.round((amount.toDoubleOrNull() ?: 0.0) * 100).toLong()
        get(context, "transactions/matches?merchant=${java.net.URLEncoder.encode(merchant, "UTF-8")}&amount_minor=$amountMinor").getJSONArray("items")
    }

    suspend fun publish(context: Context, photoPath: String, merchant: String, item: String, amount: String, receiptPath: String? = null, transactionId: Long? = null): JSONObject =
        withContext(Dispatchers.IO) {
        // This uses the same conversion as transactionMatches, so an unparseable amount is posted
        // as 0.
        val amountMinor = kotlin.math.round((amount.toDoubleOrNull() ?: 0.0) * 100).toLong()
        val data = JSONObject()
            .put("merchant", merchant).put("item", item).put("amount_minor", amountMinor)
            .put("mime", "image/jpeg").put("occurred_at", java.time.Instant.now().toString())
        // The transaction_id field is added only when the post is linked to an existing
        // transaction.
        if (transactionId != null) data.put("transaction_id", transactionId)
        val c = conn("posts", "POST", token(context))
        try {
            c.doOutput = true
            // The body is the raw image, so the post fields travel as JSON in this header. A header
            // value holds only ASCII, so other characters go as JSON's \uXXXX escapes.
            c.setRequestProperty("X-Faction-Metadata", data.toString().replace(Regex("[^\\x20-\\x7E]")) { m -> m.value.map { "\\u" + it.code.toString(16).padStart(4, '0') }.joinToString("") })
            c.setRequestProperty("Content-Type", "image/jpeg")
            c.outputStream.use { out ->
                java.io.File(photoPath).inputStream().use { it.copyTo(out) }
            }
            // The local photo and receipt files are deleted only when a receipt path was given and
            // the server reports "scanning" as true. Otherwise both are kept. Failed deletes are
            // ignored.
            result(c).also {
                if (receiptPath != null && it.optBoolean("scanning")) {
                    java.io.File(photoPath).delete()
                    java.io.File(receiptPath).delete()
                }
            }
        } finally { c.disconnect() }
    }
}
