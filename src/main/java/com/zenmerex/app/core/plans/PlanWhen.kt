/*
 * Converts between plan `when` wire strings and a split date, optional time and optional offset.
 * parse tries a bare date first and then a full offset date-time, so a value with a time never
 * lands in the date-only branch. write goes the other way, choosing the bare-date or offset form
 * by whether a time is given.
 */
package com.zenmerex.app.core.plans

import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Splits one wire `when` value — which is either a bare `YYYY-MM-DD` date or a
 * full offset-aware instant — into its date, time and offset parts.
 */
data class PlanWhen(
    val date: LocalDate,
    /** Non-null only when the wire value carried a time. */
    val time: LocalTime?,
    val offset: ZoneOffset?,
) {
    companion object {
        /** Parses a `when` wire value; returns null for anything unparseable. */
        fun parse(s: String?): PlanWhen? {
            if (s.isNullOrBlank()) return null
            // runCatching is inline, so the return inside it leaves parse at once, while a failed
            // parse just falls through to the next attempt.
            runCatching { return PlanWhen(LocalDate.parse(s), null, null) }
            runCatching {
                val t = OffsetDateTime.parse(s)
                return PlanWhen(t.toLocalDate(), t.toLocalTime(), t.offset)
            }
            return null
        }

        /**
         * Serialises a date and an optional time. With no time the wire value is
         * a bare date; with a time it is an ISO instant carrying the offset of
         * [zone] at that date and time.
         */
        fun write(date: LocalDate, time: LocalTime?, zone: ZoneId): String {
            if (time == null) return date.toString()
            // For example, a time of 09:30 in a zone whose offset at that moment is +02:00 is
            // written with the suffix T09:30:00+02:00.
            return date.atTime(time).atZone(zone).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
    }
}
