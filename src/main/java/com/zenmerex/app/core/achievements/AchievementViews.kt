/*
 * Turns stored achievement state and computed facts into screen rows and formats their Russian
 * captions. of builds one view per catalog entry, ordered, grouped and latest sort or slice those
 * views, and day, fullDay and time render epoch-millisecond timestamps as text.
 */
package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.text.ruPlural
import java.time.Instant
import java.time.ZoneId

/** Из сырого состояния и фактов — то, что показывает экран достижений. */
object AchievementViews {
    /**
     * A missing fact counts as progress 0, and earned is null when the state has no entry for that
     * id.
     */
    fun of(state: AchievementState, facts: Map<String, AchievementFacts.Fact>): List<AchievementView> =
        AchievementCatalog.all.map {
            AchievementView(it, state.earned[it.id], facts[it.fact]?.progress ?: 0)
        }

    /** Заслуженные сверху (свежие первыми), следом ближайшие к заслуге, затем прочие открытые, секретные — в конце. */
    fun ordered(list: List<AchievementView>): List<AchievementView> {
        val got = list.filter { it.got }.sortedByDescending { it.earned!!.at }
        val near = list.filter { !it.got && !it.hidden && it.a.countable && it.progress > 0 }
            .sortedByDescending { it.progress.toFloat() / it.a.goal }
        // Every visible, unearned view not already in near, kept in catalog order.
        val locked = list.filter { !it.got && !it.hidden && it !in near }
        val hidden = list.filter { it.hidden }
        return got + near + locked + hidden
    }

    /**
     * Groups follow enum order, each group's list is sorted by ordered, and empty groups are
     * dropped.
     */
    fun grouped(list: List<AchievementView>): List<Pair<AchievementGroup, List<AchievementView>>> =
        AchievementGroup.entries.map { g -> g to ordered(list.filter { it.a.section.group == g }) }
            .filter { it.second.isNotEmpty() }

    fun latest(list: List<AchievementView>, n: Int): List<AchievementView> =
        list.filter { it.got }.sortedByDescending { it.earned!!.at }.take(n)

    fun day(ms: Long, now: Long): String {
        val then = AchievementFacts.dayOf(ms)
        val today = AchievementFacts.dayOf(now)
        // Counts calendar days as dayOf computes them, so yesterday evening against this morning
        // gives 1.
        val delta = today.toEpochDay() - then.toEpochDay()
        return when {
            delta == 0L -> "сегодня"
            delta == 1L -> "вчера"
            then.year == today.year -> "${then.dayOfMonth} ${MONTHS[then.monthValue - 1]}"
            else -> "${then.dayOfMonth} ${MONTHS[then.monthValue - 1]} ${then.year}"
        }
    }

    /** Полная дата с годом. */
    fun fullDay(ms: Long): String {
        val d = AchievementFacts.dayOf(ms)
        return "${d.dayOfMonth} ${MONTHS[d.monthValue - 1]} ${d.year}"
    }

    fun time(ms: Long): String {
        // Uses the device's default time zone and pads to 24-hour HH:mm, so 9:05 becomes 09:05.
        val t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime()
        return "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
    }

    /** Короткая строка состояния ачивки. */
    fun caption(v: AchievementView, now: Long): String = when {
        v.got -> day(v.earned!!.at, now)
        v.hidden -> "секретное"
        // The count is capped at the goal, so progress 12 on a goal of 10 shows 10 of 10.
        v.a.countable && v.progress > 0 -> "${v.progress.coerceAtMost(v.a.goal)} из ${v.a.goal}"
        else -> "ещё нет"
    }

    /** «последнее — {дата}», если в списке есть заслуженные. */
    fun lastLine(list: List<AchievementView>, now: Long): String? =
        latest(list, 1).firstOrNull()?.let { "последнее — ${day(it.earned!!.at, now)}" }

    fun word(n: Int) = ruPlural(n, "достижение", "достижения", "достижений")

    private val MONTHS = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря",
    )
}
