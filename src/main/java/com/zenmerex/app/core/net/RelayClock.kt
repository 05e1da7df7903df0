package com.zenmerex.app.core.net

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * Оценка смещения часов relay относительно local-часов, одна на relay-origin.
 *
 * @param local источник local-времени, мс.
 */
class RelayClock(private val local: () -> Long = { System.currentTimeMillis() }) {
    private data class Window(val lo: Long, val hi: Long)
    private val window = MutableStateFlow<Window?>(null)

    /** Поправка к local-часу, мс; 0, пока не было ни одного `Date`. */
    val offset: Long
        get() = window.value?.let { (lo, hi) -> (lo + hi) / 2 } ?: 0L

    /** Время с учетом поправки, мс. */
    fun now(): Long = local() + offset

    /** Записать одну попытку. Заголовок [date] округлен до секунды, значит
     *  смещение лежит в `[server - t1, server + 1000 - t0]`. Ответы медленнее
     *  [SLOW_ANSWER_MS] отбрасываются. */
    fun sample(t0: Long, t1: Long, date: String?) {
        if (date == null) return
        val serverDateMs = parseHttpDate(date) ?: return
        val rtt = t1 - t0
        if (rtt < 0 || rtt > SLOW_ANSWER_MS) return
        val lo = serverDateMs - t1
        val hi = serverDateMs + 1_000 - t0
        window.updateAndGet { cur ->
            if (cur == null) return@updateAndGet Window(lo, hi)
            val nLo = maxOf(cur.lo, lo)
            val nHi = minOf(cur.hi, hi)
            // Окна не пересекаются - начинаем заново с нового sample.
            if (nLo <= nHi) Window(nLo, nHi) else Window(lo, hi)
        }
    }

    companion object {
        /** Максимальный RTT для sample, мс. */
        const val SLOW_ANSWER_MS = 15_000L
        private val MONTHS = listOf(
            "", "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
        )

        /** RFC 7231 IMF-fixdate GMT (`Sun, 06 Nov 1994 08:49:37 GMT`) -> Unix-время, мс.
         *  Некорректная строка дает null, а не исключение. */
        fun parseHttpDate(s: String): Long? = runCatching {
            val a = s.trim().split(' ').filter { it.isNotEmpty() }
            if (a.size != 6 || a[5] != "GMT") return null
            val mon = MONTHS.indexOf(a[2])
            if (mon < 0) return null
            val time = a[4].split(':').map { it.toInt() }.takeIf { it.size == 3 } ?: return null
            val (h, mi, se) = time
            LocalDateTime.of(a[3].toInt(), mon, a[1].toInt(), h, mi, se)
                .toEpochSecond(ZoneOffset.UTC) * 1_000
        }.getOrNull()

        private val clocks = MutableStateFlow<Map<String, RelayClock>>(emptyMap())

        /** scheme+host+port в нижнем регистре. */
        fun originOf(url: String): String {
            val i = url.indexOf("://")
            if (i <= 0) return url.lowercase()
            val slash = url.indexOfAny(charArrayOf('/', '?', '#'), startIndex = i + 3)
            return url.substring(0, if (slash > 0) slash else url.length)
                .lowercase(Locale.ROOT)
        }

        /** Аккумулятор для relay-origin; создается при первом обращении. */
        fun of(url: String): RelayClock {
            val key = originOf(url)
            // Быстрый путь без update.
            clocks.value[key]?.let { return it }
            clocks.update { cur -> if (key in cur) cur else cur + (key to RelayClock()) }
            return clocks.value.getValue(key)
        }

        /** Записать попытку с заголовком `Date`. */
        fun sample(url: String, t0: Long, t1: Long, date: String?) {
            if (date == null) return
            of(url).sample(t0, t1, date)
        }
    }
}
