package com.zenmerex.app.ui.sessions

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Сколько прошло с [at] коротко: «5 мин», «3 ч», «2 дн»; старше недели — дата «12 мар».
 * Нет времени (0 или меньше) — пустая строка.
 */
fun relativeTime(at: Long, now: Long = System.currentTimeMillis()): String {
    if (at <= 0L) return ""
    val min = ((now - at) / 60_000L).coerceAtLeast(0L)
    return when {
        min < 1 -> "<1 мин"
        min < 60 -> "$min мин"
        min < 24 * 60 -> "${min / 60} ч"
        min < 7 * 24 * 60 -> "${min / (24 * 60)} дн"
        else -> DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))
            .format(Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()))
    }
}
