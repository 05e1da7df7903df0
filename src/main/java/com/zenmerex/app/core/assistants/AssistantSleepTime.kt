package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalTime
import java.time.ZoneId

/**
 * Когда помощнику **спать** — отбой. Лежит в настройках под ключом [KEY]: время начала и пояс.
 */
object AssistantSleepTime {
    const val KEY = "homeagentSleepTimeV1"

    /** Отбой, пока пользователь его не задал. */
    val DEFAULT: LocalTime = LocalTime.of(4, 0)

    /** Время начала сна; [DEFAULT], пока отбой не задан или записан неверно. */
    fun start(settings: JsonObject?): LocalTime {
        val s = getStr(get(get(settings, KEY), "start")) ?: return DEFAULT
        // Accepts only two-digit 24-hour HH:MM after trimming; "4:00" or "24:00" fall back to
        // DEFAULT rather than failing.
        val m = Regex("^([01]\\d|2[0-3]):([0-5]\\d)\$").find(s.trim()) ?: return DEFAULT
        // The regex already bounds both groups, so LocalTime.of cannot throw here.
        return LocalTime.of(m.groupValues[1].toInt(), m.groupValues[2].toInt())
    }

    /** Через сколько минут после отбоя обновляется память. */
    const val REFRESH_AFTER_MINUTES = 30L

    /** Сколько минут после отбоя длится сон. */
    const val WINDOW_MINUTES = 120L

    /** Часы, из которых выбирают отбой: с 21:00 до 06:00. */
    val CHOICES: List<LocalTime> = (listOf(21, 22, 23) + (0..6)).map { LocalTime.of(it, 0) }

    /** Пояс, в котором задан отбой; `null`, если он не записан или не распознан. */
    fun zone(settings: JsonObject?): ZoneId? =
        getStr(get(get(settings, KEY), "tz"))?.let { runCatching { ZoneId.of(it) }.getOrNull() }

    /** Задан ли отбой вообще. */
    fun isSet(settings: JsonObject?): Boolean = getStr(get(get(settings, KEY), "start")) != null

    /**
     * Hour and minute are always padded to two digits, 4:05 → "04:05", the same shape start()
     * parses back.
     */
    fun hhmm(t: LocalTime): String =
        t.hour.toString().padStart(2, '0') + ":" + t.minute.toString().padStart(2, '0')

    /** Что этим отбоем выставлено — словами для пользователя. */
    fun summary(start: LocalTime): String {
        val lieDown = hhmm(start)
        // plusMinutes wraps past midnight: start 23:00 gives refresh 23:30 and wake-by 01:00.
        val refreshAt = hhmm(start.plusMinutes(REFRESH_AFTER_MINUTES))
        val wakeBy = hhmm(start.plusMinutes(WINDOW_MINUTES))
        return "сон с $lieDown, обновление памяти в $refreshAt, до $wakeBy"
    }

    /** Копия настроек с записанным отбоем; остальные ключи не трогаются. */
    fun with(settings: JsonObject, start: LocalTime, zone: ZoneId, now: Long = System.currentTimeMillis()): JsonObject {
        // Only the copy is changed: settings stays as it was, and any earlier record under KEY is
        // replaced whole.
        val out = settings.toMutableMap()
        out[KEY] = buildJsonObject {
            put("v", 1)
            put("start", hhmm(start))
            put("tz", zone.id)
            put("at", now)
        }
        return JsonObject(out)
    }
}
