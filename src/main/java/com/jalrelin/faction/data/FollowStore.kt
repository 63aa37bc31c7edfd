/*
 * Keeps followed ids in private SharedPreferences as one string set, plus a last-view timestamp
 * key for each id. Every id is trimmed and lowercased before any lookup or write. following(),
 * isFollowing() and follow() first prune ids whose last view is missing or at least 60 days old.
 * follow(), recordQualifiedView() and keepFollowing() restart that timer. daysUntilExpiry() and
 * isExpiryWarning() report the time left without pruning.
 */
package com.jalrelin.faction.data

import android.content.Context

/**
 * Local following list. Accounts without a qualifying view for [AUTO_UNFOLLOW_DAYS] days are dropped.
 */
class FollowStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("faction_following", Context.MODE_PRIVATE)

    fun following(): Set<String> {
        pruneExpired()
        // The result is copied because the set returned by getStringSet must not be modified.
        return prefs.getStringSet(KEY_FOLLOWING, emptySet()).orEmpty().toSet()
    }

    /**
     * This goes through following(), so a membership check also prunes expired ids.
     */
    fun isFollowing(id: String): Boolean = normalize(id) in following()

    fun follow(id: String): Boolean {
        pruneExpired()
        val key = normalize(id)
        // The code edits a new mutable copy rather than the stored set, which must not be changed
        // in place.
        val edited = prefs.getStringSet(KEY_FOLLOWING, emptySet()).orEmpty().toMutableSet()
        // An id that is already followed returns true without refreshing its view timestamp.
        if (key in edited) return true
        // The cap is checked after pruning, so expired entries no longer take up any of the 100
        // slots.
        if (edited.size >= MAX_FOLLOWING) return false
        edited += key
        // A new follow starts its timer now. Without this, the next prune would drop the id,
        // because a missing view counts as expired.
        prefs.edit().putStringSet(KEY_FOLLOWING, edited).putLong(viewKey(key), System.currentTimeMillis()).apply()
        return true
    }

    fun unfollow(id: String) {
        val key = normalize(id)
        val edited = prefs.getStringSet(KEY_FOLLOWING, emptySet()).orEmpty().toMutableSet()
        if (edited.remove(key)) {
            prefs.edit().putStringSet(KEY_FOLLOWING, edited).remove(viewKey(key)).apply()
        }
    }

    fun recordQualifiedView(id: String, now: Long = System.currentTimeMillis()) {
        val key = normalize(id)
        // Views of ids that are not followed are ignored, so no stray timestamp keys are written.
        if (key in prefs.getStringSet(KEY_FOLLOWING, emptySet()).orEmpty()) {
            prefs.edit().putLong(viewKey(key), now).apply()
        }
    }

    fun daysUntilExpiry(id: String, now: Long = System.currentTimeMillis()): Int? {
        val key = normalize(id)
        if (key !in prefs.getStringSet(KEY_FOLLOWING, emptySet()).orEmpty()) return null
        val lastView = prefs.getLong(viewKey(key), 0L)
        if (lastView == 0L) return 0
        val remaining = AUTO_UNFOLLOW_MS - (now - lastView)
        // For example, a last view 59.5 days ago leaves half a day, which ceil turns into 1. A
        // view made just now gives 60.
        return if (remaining <= 0) 0 else kotlin.math.ceil(remaining / DAY_MS.toDouble()).toInt()
    }

    fun keepFollowing(id: String, now: Long = System.currentTimeMillis()): Boolean {
        val key = normalize(id)
        if (key !in prefs.getStringSet(KEY_FOLLOWING, emptySet()).orEmpty()) return false
        prefs.edit().putLong(viewKey(key), now).apply()
        return true
    }

    fun isExpiryWarning(id: String, now: Long = System.currentTimeMillis()): Boolean {
        // This returns false for ids that are not followed and for 0 days, so an id that has
        // expired but is not yet pruned does not warn.
        val days = daysUntilExpiry(id, now) ?: return false
        return days in 1..WARNING_DAYS
    }

    fun pruneExpired(now: Long = System.currentTimeMillis()) {
        val edited = prefs.getStringSet(KEY_FOLLOWING, emptySet()).orEmpty().toMutableSet()
        // Entries without a recorded view count as expired.
        val expired = edited.filter { id ->
            val lastView = prefs.getLong(viewKey(id), 0L)
            // An id viewed exactly 60 days ago counts as expired, which matches daysUntilExpiry
            // returning 0.
            lastView == 0L || now - lastView >= AUTO_UNFOLLOW_MS
        }
        // Returning early avoids a prefs write when nothing has expired.
        if (expired.isEmpty()) return
        edited.removeAll(expired.toSet())
        // The smaller set and the removed timestamp keys go through one editor, so they are
        // applied together.
        val editor = prefs.edit().putStringSet(KEY_FOLLOWING, edited)
        expired.forEach { editor.remove(viewKey(it)) }
        editor.apply()
    }

    /**
     * For example, "  Alice " becomes "alice".
     */
    fun normalize(id: String) = id.trim().lowercase()
    private fun viewKey(id: String) = "last_view_$id"

    companion object {
        const val MAX_FOLLOWING = 100
        const val AUTO_UNFOLLOW_DAYS = 60L
        const val WARNING_DAYS = 7
        const val QUALIFYING_VIEW_MS = 1500L
        private const val KEY_FOLLOWING = "following"
        private const val DAY_MS = 24L * 60L * 60L * 1000L
        /**
         * 60 × 86,400,000 = 5,184,000,000 ms, which needs Long arithmetic to fit.
         */
        private const val AUTO_UNFOLLOW_MS = AUTO_UNFOLLOW_DAYS * DAY_MS
    }
}
