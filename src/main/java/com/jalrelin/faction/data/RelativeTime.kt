/*
 * Turns a past timestamp into a short English "ago" phrase, using the largest unit that fits and
 * rounding down.
 */
package com.jalrelin.faction.data

import java.util.concurrent.TimeUnit

fun relativeTime(timestampMillis: Long, nowMillis: Long = System.currentTimeMillis()): String {
    // A timestamp later than now clamps to zero elapsed, so it reads as "just now".
    val elapsedMillis = (nowMillis - timestampMillis).coerceAtLeast(0L)
    return when {
        elapsedMillis < TimeUnit.MINUTES.toMillis(1L) -> "just now"
        elapsedMillis < TimeUnit.HOURS.toMillis(1L) -> unitAgo(elapsedMillis / TimeUnit.MINUTES.toMillis(1L), "minute")
        elapsedMillis < TimeUnit.DAYS.toMillis(1L) -> unitAgo(elapsedMillis / TimeUnit.HOURS.toMillis(1L), "hour")
        elapsedMillis < TimeUnit.DAYS.toMillis(7L) -> unitAgo(elapsedMillis / TimeUnit.DAYS.toMillis(1L), "day")
        // Weeks cover 7 to 364 days, so 30 days gives 30 / 7 = 4 and reads "4 weeks ago".
        elapsedMillis < TimeUnit.DAYS.toMillis(365L) -> unitAgo(elapsedMillis / TimeUnit.DAYS.toMillis(7L), "week")
        else -> unitAgo(elapsedMillis / TimeUnit.DAYS.toMillis(365L), "year")
    }
}

/**
 * The unit is plural unless the value is exactly 1, so 1 gives "1 hour ago" and 2 gives "2 hours
 * ago".
 */
private fun unitAgo(value: Long, unit: String): String =
    "$value $unit${if (value == 1L) "" else "s"} ago"
