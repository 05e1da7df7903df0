/*
 * Keeps the 10 most recent feedback submissions, newest first, as tab-separated lines (label,
 * time, title) under one prefs key. A generated device id is stored under a second key.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.AppPrefs
import java.util.UUID

/** Последние отправки обратной связи (локально, до 10). */
internal object SentReports {
    private const val KEY = "__sentReports"
    private const val DEVICE = "__reportDevice"   // анонимный id устройства

    data class Entry(val label: String, val title: String, val at: Long)

    fun read(prefs: AppPrefs): List<Entry> =
        prefs.draft(KEY).lineSequence().mapNotNull { parseEntry(it) }.toList()

    fun add(prefs: AppPrefs, e: Entry): List<Entry> {
        // The new entry goes first and take(10) drops the oldest, so an 11th add evicts the last
        // line.
        val all = (listOf(e) + read(prefs)).take(10)
        prefs.setDraft(KEY, all.joinToString("\n") {
            "${it.label}\t${it.at}\t${it.title.replace('\t', ' ').replace('\n', ' ')}"
        })
        return all
    }

    /** Анонимный id устройства: генерируется один раз и хранится в prefs. */
    fun device(prefs: AppPrefs): String {
        val cur = prefs.draft(DEVICE)
        // A stored value is reused only if it passes this check; an empty or malformed value gets
        // regenerated. "ha-" plus 32 hex digits makes 35 characters, which fits.
        if (cur.matches(Regex("[A-Za-z0-9_-]{8,64}"))) return cur
        val fresh = "ha-" + UUID.randomUUID().toString().replace("-", "")
        prefs.setDraft(DEVICE, fresh)
        return fresh
    }

    private fun parseEntry(line: String): Entry? {
        val cols = line.split('\t')
        if (cols.size < 3 || cols[0].isBlank()) return null
        // An all-digit label gets "№" on read.
        val num = cols[0].let { if (it.all { c -> c.isDigit() }) "№$it" else it }
        // An unparseable timestamp becomes 0.
        return Entry(num, cols[2], cols[1].toLongOrNull() ?: 0L)
    }
}
