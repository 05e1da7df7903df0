package com.zenmerex.app.phone

import java.util.Calendar
import java.util.TimeZone

/**
 * Проверка роли «ассистент» собственным будильником. Всё здесь — чистая логика, без
 * Android-фреймворка.
 */
object RoleCheck {

    const val DELAY_MS = 15_000L

    const val ALARM_LABEL = "ZenmeRex: проверка роли"

    const val VERIFY_MS = 5_000L

    /** Сверка позже этого срока после запуска считается запоздалой. */
    const val LATE_MS = 20_000L

    data class Alarm(val hour: Int, val minute: Int, val at: Long) {
        val hhmm: String get() = "%02d:%02d".format(hour, minute)
    }

    /** Данные для начала строки отчёта: время, чья роль ассистента и разрешение поверх окон. */
    data class Facts(val time: String, val assistant: Boolean, val overlay: Boolean)

    /** Исход одной проверки. */
    sealed interface Outcome {
        data class Set(val alarm: Alarm) : Outcome
        data class AlreadyThere(val alarm: Alarm) : Outcome
        data class NotSet(val alarm: Alarm) : Outcome
        data class Earlier(val alarm: Alarm, val earlier: String) : Outcome
        data class Unverified(val alarm: Alarm) : Outcome
        data object Visible : Outcome
        data object NoClock : Outcome
    }

    enum class Vendor { Xiaomi, ColorOs, Other }

    /**
     * Время будильника: через две минуты от [now], округлённое вверх до целой минуты.
     */
    fun alarmFor(now: Long, zone: TimeZone): Alarm {
        val c = Calendar.getInstance(zone)
        c.timeInMillis = now + 120_000L
        // Rounds up only when there is a remainder. 10:00:30 plus two minutes is 10:02:30, which
        // becomes 10:03:00, while 10:00:00.000 gives exactly 10:02:00.
        if (c.get(Calendar.SECOND) != 0 || c.get(Calendar.MILLISECOND) != 0) {
            c.add(Calendar.MINUTE, 1)
        }
        // Clearing seconds after the add keeps `at` on a minute boundary, which the one-minute
        // window in atMinute depends on.
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return Alarm(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.timeInMillis)
    }

    /** Штамп попал в минуту будильника. */
    private fun atMinute(a: Alarm, stamp: Long?) =
        stamp != null && stamp >= a.at && stamp < a.at + 60_000L

    /**
     * Исход проверки по ближайшему будильнику до ([before]) и после ([after]) попытки поставить свой.
     * Сверка считается запоздалой, если она прошла не раньше времени будильника или позже
     * [LATE_MS] после запуска.
     */
    fun outcome(
        alarm: Alarm,
        before: Long?,
        after: Long?,
        zone: TimeZone,
        checkedAt: Long? = null,
        launchedAt: Long? = null,
    ): Outcome {
        // With no checkedAt the result is never late. With no launchedAt only the first test
        // applies. Once checkedAt reaches alarm.at our alarm may already have rung, so the nearest
        // alarm is no longer ours.
        val late = checkedAt != null &&
            (checkedAt >= alarm.at || launchedAt != null && checkedAt - launchedAt > LATE_MS)
        // The order matters. AlreadyThere comes first because an alarm present before the attempt
        // also matches afterwards. A matching alarm counts even when the check was late, and
        // lateness wins over Earlier and NotSet.
        return when {
            // Будильник на эту минуту стоял ещё до проверки.
            atMinute(alarm, before) -> Outcome.AlreadyThere(alarm)
            atMinute(alarm, after) -> Outcome.Set(alarm)
            // Опоздание проверяется до NotSet.
            late -> Outcome.Unverified(alarm)
            // Раньше нашего звонит другой будильник, и наш за ним не виден.
            after != null && after < alarm.at -> Outcome.Earlier(
                alarm, Calendar.getInstance(zone).let { c ->
                    c.timeInMillis = after; "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
                },
            )
            else -> Outcome.NotSet(alarm)
        }
    }

    /** Строка отчёта о проверке. */
    fun line(facts: Facts, o: Outcome): String {
        val body = when (o) {
            Outcome.Visible ->
                "ZenmeRex был на экране. Нажмите «Проверить» и сразу сверните приложение"
            Outcome.NoClock ->
                "на телефоне нет «Часов», которые ставят будильник"
            is Outcome.Set ->
                "будильник на ${o.alarm.hhmm} поставлен: телефон разрешает ZenmeRex открывать экраны из фона"
            is Outcome.NotSet ->
                "будильник на ${o.alarm.hhmm} не появился. Если и «Часы» не открылись — телефон не дал ZenmeRex открыть их из фона"
            is Outcome.AlreadyThere ->
                "будильник на ${o.alarm.hhmm} уже стоял, проверка не показательна — повторите через минуту"
            is Outcome.Earlier ->
                "раньше звонит будильник на ${o.earlier}, за ним новый на ${o.alarm.hhmm} не виден — удалите его в «Часах» и повторите"
            is Outcome.Unverified ->
                "ZenmeRex проверил будильник на ${o.alarm.hhmm} слишком поздно — повторите и не открывайте ZenmeRex 20 секунд"
        }
        // probeOfLine reads saved lines by the text "ассистент: ZenmeRex ·" and by the Set and
        // NotSet wording, so changing either text changes how old reports are read.
        return "${facts.time} · ассистент: ${if (facts.assistant) "ZenmeRex" else "другое приложение"}" +
            " · поверх окон: ${if (facts.overlay) "да" else "нет"} — $body"
    }

    /**
     * Разрешено ли приложению открывать экраны из фона.
     */
    fun backgroundOk(vendor: Vendor, allowed: Boolean?, probe: Boolean?): Boolean =
        when {
            allowed != null -> allowed            // явный ответ
            vendor != Vendor.Other -> probe == true // у Xiaomi и ColorOS — только подтверждённый пробник
            else -> probe != false       // у прочих отказом считается только явный отрицательный пробник
        }

    /**
     * Результат пробника из сохранённой строки отчёта; null — строка не о проверке с ZenmeRex
     * в роли ассистента либо без ясного исхода.
     */
    fun probeOfLine(line: String?): Boolean? {
        if (line == null) return null
        val assistantLine = line.contains("ассистент: ZenmeRex ·")
        if (!assistantLine) return null
        // Only Set and NotSet lines give an answer. Earlier, AlreadyThere, Unverified, Visible and
        // NoClock lines give null because they don't show whether background start works.
        return when {
            line.contains("поставлен: телефон разрешает") -> true
            line.contains("не появился") -> false
            else -> null
        }
    }
}
