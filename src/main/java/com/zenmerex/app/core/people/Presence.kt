package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Who is "online", computed from the records the client already has: an
 * author "is online" when the newest event they signed is recent.
 *
 * All pure — the caller passes the records, the trust predicate, and now —
 * so this is unit-testable without a clock or a network.
 */
internal object Presence {
    /** Seen counts as "now" within this window. */
    const val ONLINE_MS = 2 * 60_000L           // 2 minutes

    /** Epoch-ms of the newest event signed by [personId] that [trusted]
     *  accepts, or null if there is none or its time is not positive. */
    fun lastSeen(rows: Collection<RawMessage>, personId: String, trusted: (RawMessage) -> Boolean = { true }): Long? =
        rows.filter { it.by() == personId }.sortedByDescending { it.createdAt }
            .find(trusted)?.createdAt?.takeIf { it > 0 }

    /** The signer of a row: a field of content.data for a read receipt or
     *  reaction, otherwise meta.zenmerexPeopleV1.from. */
    private fun RawMessage.by(): String? {
        val body = body
        return if (People.isReadEvent(body) || Reactions.isReaction(body))
            (body["content"]["data"][""]).getStr() else (body["meta"]["homeagentPeopleV1"]["from"]).getStr()
    }

    /** Whether [seenAt] counts as currently online. null = never seen. */
    fun online(seenAt: Long?, now: Long): Boolean =
        seenAt != null && now - seenAt in -60_000L..ONLINE_MS

    /** Relative "last seen" line: minutes or hours ago, "был(а) вчера", then
     *  a short date, or "был(а) давно" when [coarse]. Empty while [online];
     *  null when never seen. */
    fun ago(seenAt: Long?, now: Long, zone: ZoneId = ZoneId.systemDefault(), coarse: Boolean = false): String? {
        if (seenAt == null || seenAt <= 0) return null
        if (online(seenAt, now)) return ""
        val minutes = ((now - seenAt) / 60_000L).coerceAtLeast(1)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val day = Instant.ofEpochMilli(seenAt).atZone(zone).toLocalDate()
        if (minutes < 60) return "$minutes мин назад"
        if (day == today) return "${minutes / 60} ч назад"
        if (day == today.minusDays(1)) return "был(а) вчера"
        if (coarse) return "был(а) давно"
        // Further back: a concrete short date (day + abbreviated month).
        return dayMonth.format(Instant.ofEpochMilli(seenAt).atZone(zone))
    }

    /** Exact "last seen" line: the time of day today, "был(а) вчера в …" for
     *  yesterday, day and month with the time this year, otherwise a date.
     *  Empty while [online]; null when never seen. */
    fun line(seenAt: Long?, now: Long, zone: ZoneId = ZoneId.systemDefault()): String? {
        if (seenAt == null || seenAt <= 0) return null
        if (online(seenAt, now)) return ""
        val time = Instant.ofEpochMilli(seenAt).atZone(zone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val day = time.toLocalDate()
        if (day == today) return hm.format(time)
        if (day == today.minusDays(1)) return "был(а) вчера в " + hm.format(time)
        if (day.year == today.year) return dayMonth.format(time) + hm.format(time)
        return date.format(time)
    }

    private val ru = Locale.forLanguageTag("")
    private val hm = DateTimeFormatter.ofPattern("", ru)
    private val dayMonth = DateTimeFormatter.ofPattern("d MMM", ru)
    private val date = DateTimeFormatter.ofPattern("", ru)
}
