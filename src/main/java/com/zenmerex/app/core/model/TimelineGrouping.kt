/*
 * Marks which timeline entries join their neighbours into visual groups and where day sections
 * start. It also builds Russian day headers. The method of walks entries once and remembers the
 * latest header day. The helper together applies the grouping test, and dayLabel picks a
 * formatter.
 */
package com.zenmerex.app.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object TimelineGrouping {

    data class Entry(val at: Long?, val author: String?, val boundaryBefore: Boolean = false)

    data class Look(val top: Boolean, val bottom: Boolean, val day: Long?, val section: Long?)

    const val GROUP_MS = 5 * 60_000L

    fun of(entries: List<Entry>, zone: ZoneId = ZoneId.systemDefault()): List<Look> {
        var title: LocalDate? = null
        var titleMs: Long? = null
        return entries.mapIndexed { i, e ->
            val day = e.at?.let { it.day(zone) }
            // A header opens only for a day later than the last one, so timeless or out-of-order
            // entries never open one.
            val sectionMs = if (day != null && (title == null || day > title!!)) {
                title = day
                day.atStartOfDay(zone).toInstant().toEpochMilli().also { titleMs = it }
            } else null
            // Example: same author, no boundary, 10:00 then 10:03 on one day gives the first
            // bottom=true and the second top=true; a section's first entry never gets top.
            Look(
                top = sectionMs == null && i > 0 && together(zone, entries[i - 1], e),
                bottom = i < entries.lastIndex && together(zone, e, entries[i + 1]),
                day = sectionMs,
                section = titleMs,
            )
        }
    }

    fun dayLabel(at: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val day = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // The year is shown only outside the current year.
        return when (day) {
            today -> "Сегодня"
            today.minusDays(1) -> "Вчера"
            else -> (if (day.year == today.year) month else year).format(day)
        }
    }

    private fun Long.day(zone: ZoneId): LocalDate = Instant.ofEpochMilli(this).atZone(zone).toLocalDate()

    // Same author, same day, no boundary and at most GROUP_MS apart.
    private fun together(zone: ZoneId, prev: Entry, cur: Entry): Boolean {
        val p = prev.at ?: return false
        val c = cur.at ?: return false
        // The inclusive 0..GROUP_MS gap means an entry earlier than its predecessor never joins.
        return prev.author != null
            && prev.author == cur.author
            && !cur.boundaryBefore
            && p.day(zone) == c.day(zone)
            && c - p in 0..GROUP_MS
    }

    private val locale: Locale = Locale.forLanguageTag("ru")
    private val month = DateTimeFormatter.ofPattern("d MMMM", locale)
    private val year = DateTimeFormatter.ofPattern("d MMMM yyyy", locale)
}
