package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Сон помощника: запись в метаданных его сессии под ключом [KEY]. Пока он спит, в карточке
 * висит «спит», а отправка объясняется через [lock].
 */
object AssistantSleep {
    /**
     * Renaming this key leaves records already stored in metadata unread.
     */
    const val KEY = "homeagentSleepV1"

    /**
     * Спит ли помощник, по его записи в метаданных. `null`, если сессия не помощника, записи нет
     * или она протухла (`expiresAt` уже наступил).
     */
    fun of(s: SessionInfo, now: Long): Sleep? {
        if (!Assistants.isAssistant(s)) return null
        val o = get(s.metadata, KEY)
        // All three fields must read as longs; if any is missing or unreadable, the whole record
        // is ignored and the assistant counts as awake.
        val since = getLong(get(o, "since")) ?: return null
        val wakeAt = getLong(get(o, "wakeAt")) ?: return null
        val expiresAt = getLong(get(o, "expiresAt")) ?: return null
        // Expiry uses expiresAt, not wakeAt, so a record past wakeAt but before expiresAt still
        // counts as asleep, and wakeWords and lock then say "soon" without a time.
        return Sleep(since, wakeAt, expiresAt).takeIf { now < it.expiresAt }
    }

    /** Время подъёма для вывода пользователю — часы и минуты с нулём в часе: «04:00», не «4:00». */
    private fun clock(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).format(Date(ms))

    /** Когда помощник проснётся. Только если час ещё не наступил, иначе — без цифр. */
    fun wakeWords(sleep: Sleep, now: Long): String =
        if (sleep.wakeAt > now) "проснётся около ${clock(sleep.wakeAt)}" else "скоро проснётся"

    /** Строка для карточки: «спит · …». */
    fun line(sleep: Sleep, now: Long): String = "спит · ${wakeWords(sleep, now)}"

    /** Объяснение, когда хозяин пишет спящему помощнику. */
    fun lock(name: String, sleep: Sleep, now: Long): String =
        if (sleep.wakeAt > now) "$name спит, напишите после ${clock(sleep.wakeAt)}"
        else "$name спит, скоро проснётся — напишите чуть позже"

    /**
     * Запись о сне, прочитанная из метаданных: когда уснул ([since]), когда проснётся ([wakeAt])
     * и когда запись протухает ([expiresAt]).
     */
    data class Sleep(val since: Long, val wakeAt: Long, val expiresAt: Long)
}
