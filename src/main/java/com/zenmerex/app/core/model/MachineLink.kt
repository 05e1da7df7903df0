package com.zenmerex.app.core.model

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * «Машина без связи с тех пор, как …» — расчёт чисто из активности машины и текущего
 * времени.
 */
object MachineLink {
    /** Дольше этого с последней активности машина считается без связи. */
    const val QUIET_MS = 5 * 60 * 1000L

    /**
     * С какого момента машина считается без связи, либо null, если она на связи / без данных.
     * [note] строит из него подпись.
     */
    fun offlineSince(m: MachineInfo?, now: Long = System.currentTimeMillis()): Long? {
        // A missing machine gives null, so note shows no caption.
        val machine = m ?: return null
        // Active or revoked machines, and ones with no activity time (zero or negative), are never
        // reported as offline.
        if (machine.active || machine.revoked || machine.activeAt <= 0L) return null
        // Less than five minutes of silence still counts as connected. For example, with activeAt
        // at 10:00, now at 10:04:59 gives null and now at 10:05 gives 10:00.
        if (now - machine.activeAt < QUIET_MS) return null
        return machine.activeAt
    }

    /**
     * Момент для подписи: «14:30» сегодня / «14:30 вчера» / «22 марта, 14:30».
     */
    fun moment(ts: Long, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        val zdt = Instant.ofEpochMilli(ts).atZone(zone)
        val day = zdt.toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val hhmm = DateTimeFormatter.ofPattern("HH:mm").format(zdt)
        // Days are compared as calendar dates in zone, not 24-hour spans. An activity at 23:50
        // seen at 00:10 reads as yesterday.
        return when (day) {
            today -> hhmm
            today.minusDays(1) -> "$hhmm вчера"
            else -> "${day.dayOfMonth} ${MONTHS[day.monthValue - 1]}, $hhmm"
        }
    }

    /**
     * Строка-пояснение: «без связи с 14:30 вчера» либо null (машина на связи). Момент потери
     * связи подставляет [moment].
     */
    fun note(m: MachineInfo?, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String? {
        val since = offlineSince(m, now) ?: return null
        return "без связи с ${moment(since, now, zone)}"
    }

    /**
     * This list is indexed by monthValue - 1, so January must stay first.
     */
    private val MONTHS = listOf("января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря")
}
