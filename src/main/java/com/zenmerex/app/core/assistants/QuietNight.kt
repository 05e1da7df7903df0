/*
 * Fixed night window from 23:00 to 08:00 with helpers that test an epoch-millisecond instant
 * against it, find the next 7:00 or window boundary, and build a row caption; each helper takes a
 * zone, defaulting to the system one.
 */
package com.zenmerex.app.core.assistants

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Ночь: 23:00–08:00.
 */
object QuietNight {
    const val FROM = 23
    const val TO = 8

    const val TITLE = "Ночью, 23:00–08:00"

    fun covers(now: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        val hour = Instant.ofEpochMilli(now).atZone(zone).hour
        // The window wraps midnight, so the test is an OR: hours 23 and 3 match, hour 8 does not.
        return hour >= FROM || hour < TO
    }

    /** Ближайшие 7:00 строго после [now]. */
    fun morning(now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        val t = Instant.ofEpochMilli(now).atZone(zone)
        var seven = t.toLocalDate().atTime(7, 0).atZone(zone)
        // A time of exactly 7:00 or later rolls to the next day, e.g. 7:00 gives tomorrow's 7:00.
        if (!seven.isAfter(t)) seven = seven.plusDays(1)
        return seven.toInstant().toEpochMilli()
    }

    /**
     * Подпись строки: срок тишины, «Ночью» или `null`, если подписывать нечего.
     */
    fun label(until: Long, night: Boolean, now: Long, zone: ZoneId = ZoneId.systemDefault()): String? =
        when {
            // Long.MAX_VALUE marks an indefinite silence and takes priority over the night flag.
            until == Long.MAX_VALUE -> "Пока не включу"
            until > now -> {
                val at = Instant.ofEpochMilli(until).atZone(zone)
                "До ${at.hour}:${at.minute.toString().padStart(2, '0')}"
            }
            night -> "Ночью"
            else -> null
        }

    /** Ближайшая граница ночи (23:00 или 08:00) строго после [now]. */
    fun next(now: Long, zone: ZoneId = ZoneId.systemDefault()): Long =
        listOf(FROM, TO)
            .map { h ->
                val t = Instant.ofEpochMilli(now).atZone(zone)
                var at = t.toLocalDate().atTime(h, 0).atZone(zone)
                if (!at.isAfter(t)) at = at.plusDays(1)
                at.toInstant().toEpochMilli()
            }
            .min()
}
