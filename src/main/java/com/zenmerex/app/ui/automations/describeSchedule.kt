package com.zenmerex.app.ui.automations

import androidx.compose.runtime.Composable
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Интервалы в часах, которые предлагает форма «Каждые N часов». */
val HOURS = listOf(1, 2, 3, 4, 6, 8, 12)

private val WEEKDAYS = listOf("в воскресенье", "в понедельник", "во вторник", "в среду", "в четверг", "в пятницу", "в субботу")

/** Расписание словами, с заглавной: «Каждый день в 09:00», «Каждые 4 ч», «Вручную». */
fun describeSchedule(s: HappierClient.Schedule): String {
    val f = ScheduleForm.from(s)
    val at = "%02d:%02d".format(f.hour, f.minute)
    return when (f.repeat) {
        Repeat.Daily -> "Каждый день в $at"
        Repeat.Weekdays -> "По будням в $at"
        Repeat.Weekly -> "Каждую неделю ${WEEKDAYS[f.day % 7]} в $at"
        Repeat.Hours -> "Каждые ${f.everyHours} ч"
        Repeat.Manual -> "Вручную"
        Repeat.Cron -> "По cron: ${f.cron}"
    }
}

/** Время следующего запуска: «сегодня в 09:00», «завтра в 09:00», «12 мар. в 09:00»; null — не назначен. */
fun describeNextRun(at: Long?, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String? {
    if (at == null || at <= 0L) return null
    val t = Instant.ofEpochMilli(at).atZone(zone)
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val time = t.format(DateTimeFormatter.ofPattern("HH:mm"))
    val day: LocalDate = t.toLocalDate()
    return when (day) {
        today -> "сегодня в $time"
        today.plusDays(1) -> "завтра в $time"
        else -> t.format(DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))) + " в $time"
    }
}

/** Подпись кнопки, открывающей чат запуска. */
@Composable
internal fun openRunLabel() = AppText("Открыть чат")
