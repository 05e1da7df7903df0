/*
 * Sorts plan items into ordered display sections by their next occurrence, measured against the
 * local day of the given instant. `of` skips archived items, note items and items whose `at` does
 * not parse, and sends finished non-repeating tasks to Done. For repeating tasks it picks the
 * first occurrence in a window that is not in doneDates and falls today or later; for everything
 * else it uses PlanTime.next. Items with no next occurrence carry their last past occurrence
 * instead: tasks go to Today as overdue, and other items go to Past. Empty sections are dropped,
 * and the rest keep enum order.
 */
package com.zenmerex.app.core.plans

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Группировка пунктов плана по ближайшему вхождению. Повторяющееся дело попадает в группу
 *  по первому несделанному дню серии, не раньше сегодняшнего; остальное — по следующему
 *  вхождению. Заметки (вид Notes) и архивные пункты сюда не попадают. */
object PlanGroups {

    /**
     * Declaration order is display order, because `of` walks Group.entries to build its result.
     */
    enum class Group(val title: String) {
        Today("Сегодня"), Tomorrow("Завтра"), Week("На неделе"), Later("Позже"),
        Past("Прошло"), Done("Сделано"),
    }

    /**
     * next is null for Done entries; for overdue and Past entries it holds the latest occurrence
     * up to now, which may itself be null.
     */
    data class Entry(val item: PlanItem, val next: PlanOccurrence?, val overdue: Boolean = false)

    fun of(items: Collection<PlanItem>, now: Instant, zone: ZoneId = ZoneId.systemDefault()): List<Pair<Group, List<Entry>>> {
        val today = now.atZone(zone).toLocalDate()
        /**
         * Every group gets a list up front, so each getValue call below always finds its bucket.
         */
        val buckets = Group.entries.associateWithTo(linkedMapOf()) { mutableListOf<Entry>() }
        for (item in items) {
            if (item.archived || Notes.isOfNotes(item)) continue
            // Repeating tasks marked done skip this branch and go through the series search
            // instead.
            if (item.type == PlanType.Task && item.done && item.repeat == null) {
                buckets.getValue(Group.Done) += Entry(item, null); continue
            }
            if (PlanWhen.parse(item.at) == null) continue
            val next = if (item.type == PlanType.Task && item.repeat != null) {
                // окно серии: 15 часов назад и 400 дней вперёд
                val from = now.minusSeconds(54_000L)
                // 400 × 86,400 s = 34,560,000 s, which is 400 days.
                val to = now.plusSeconds(400L * 86_400)
                PlanTime.occurrences(item, from, to, zone)
                    .firstOrNull { it.day.toString() !in item.doneDates && !it.day.isBefore(today) }
            } else {
                PlanTime.next(item, now, zone)
            }
            if (next == null) {
                // Reached when a series has no open day left in the window, or when an item has no
                // later occurrence; the latest occurrence from the epoch to now is kept, or null
                // if there is none.
                val last = PlanTime.occurrences(item, Instant.EPOCH, now, zone).lastOrNull()
                if (item.type == PlanType.Task) buckets.getValue(Group.Today) += Entry(item, last, overdue = true)
                else buckets.getValue(Group.Past) += Entry(item, last)
                continue
            }
            buckets.getValue(groupOf(next.day, today)) += Entry(item, next)
        }
        return Group.entries.mapNotNull { g ->
            val list = buckets.getValue(g)
            if (list.isEmpty()) null
            else g to when (g) {
                // Newest first, falling back to updatedAt when doneAt is null.
                Group.Done -> list.sortedByDescending { it.item.doneAt ?: it.item.updatedAt }
                // Entries with a null start sort last in descending order.
                Group.Past -> list.sortedByDescending { it.next?.start }
                // просроченные вверху, затем по времени начала
                else -> list.sortedWith(compareBy({ !it.overdue }, { it.next?.start }))
            }
        }
    }

    /** Живые пункты без даты, новые сверху. */
    fun undated(items: Collection<PlanItem>): List<PlanItem> =
        items.filter { !it.archived && !Notes.isOfNotes(it) && PlanWhen.parse(it.at) == null
            && !(it.type == PlanType.Task && it.done) }
            .sortedByDescending { it.createdAt }

    /**
     * Days on or before today all map to Today; for example, today+1 gives Tomorrow, today+2
     * through today+7 give Week, and today+8 gives Later.
     */
    private fun groupOf(day: LocalDate, today: LocalDate): Group = when {
        !day.isAfter(today) -> Group.Today
        day == today.plusDays(1) -> Group.Tomorrow
        !day.isAfter(today.plusDays(7)) -> Group.Week
        else -> Group.Later
    }
}
