/*
 * Turns plan items into one day's display slots. on() gathers each item's occurrences on that day
 * and puts all-day ones first, by title. Timed ones, sorted by start, go to lanes(), which
 * measures each with span() and gives overlapping entries separate side-by-side columns.
 */
package com.zenmerex.app.core.plans

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * 按天整理计划：全天的排在前面，带时刻的按互相重叠的情况分栏。
 */
object PlanDays {
    /** 一道计划在这一天的一次出现；done 为这一次是否已完成。 */
    data class Slot(
        val item: PlanItem,
        val occurrence: PlanOccurrence,
        val done: Boolean,
        /** 重叠簇里的栏位：lane 从 0 起，lanes 为这一簇用到的栏数，簇内大家一样宽。
         *  不与别的重叠时 lane = 0、lanes = 1。 */
        val lane: Int = 0,
        val lanes: Int = 1,
    ) {
        /** 有没有时刻 */
        val timed: Boolean get() = !occurrence.dayOnly
    }

    /** 没有结束时刻或过短的出现，至少按这么多分钟占地。 */
    const val MIN_MINUTES = 30

    /** 某一天的计划落点：跳过归档的和笔记类的；全天的按标题排在最前，带时刻的按开始时刻排好再分栏。
     *  重复的计划看 doneDates 里有没有这一天，否则看 done。 */
    fun on(items: Collection<PlanItem>, day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): List<Slot> {
        val dayStart = day.atStartOfDay(zone).toInstant()
        // Last millisecond of this day, so the query window stops before the next midnight.
        val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().minusMillis(1)
        // Repeating items record completion per date, matched here by the day's ISO yyyy-MM-dd
        // string.
        val slots = items
            .filter { !it.archived && !Notes.isOfNotes(it) }
            .flatMap { item ->
                PlanTime.occurrences(item, dayStart, dayEnd, zone)
                    .filter { it.day == day }
                    .map { Slot(item, it, if (item.repeat != null) it.day.toString() in item.doneDates else item.done) }
            }
        return slots.filter { it.occurrence.dayOnly }.sortedBy { it.item.title } +
            lanes(slots.filterNot { it.occurrence.dayOnly }.sortedBy { it.occurrence.start })
    }

    /** 一次出现占的时间段：结束缺失或不晚于开始时按开始后 MIN_MINUTES 算，且至少占 MIN_MINUTES。 */
    fun span(o: PlanOccurrence): Pair<Instant, Instant> {
        val end = o.end?.takeIf { it.isAfter(o.start) }
            ?: o.start.plusSeconds(MIN_MINUTES * 60L)
        // Example: start 9:00 with end 9:10 becomes 9:30; a missing end, or one at or before 9:00,
        // also gives 9:30.
        return o.start to maxOf(end, o.start.plusSeconds(MIN_MINUTES * 60L))
    }

    /** 区间图的贪心着色：按开始时刻逐个放进第一个已空出的栏，没有空栏就新开一栏；
     *  互相重叠的连成一簇，簇内共用这一簇用到的栏数。 */
    fun lanes(sorted: List<Slot>): List<Slot> {
        val out = ArrayList<Slot>()
        var pending = ArrayList<Slot>()
        val byEnd = ArrayList<Instant>()             // 每栏当前占到的结束时刻
        var maxEnd = Instant.MIN                     // 当前簇的最晚结束

        fun flushCluster() {
            val most = pending.maxOfOrNull { it.lane } ?: -1
            val width = most + 1                     // 这簇用到的栏数
            pending.forEach { out += it.copy(lanes = maxOf(1, width)) }
            pending = ArrayList()
            // Emptying the lane ends lets the next cluster start again from lane 0.
            byEnd.clear()
        }

        // Trace: A 9:00–10:00 takes lane 0 and B 9:30–10:00 takes lane 1. C 10:00–10:30 starts at
        // maxEnd, so A and B are flushed with lanes = 2, and C opens a new cluster in lane 0.
        sorted.forEach { s ->
            val (a, b) = span(s.occurrence)
            // 开始不早于当前簇的最晚结束：与这簇没有重叠，先收掉这一簇
            if (pending.isNotEmpty() && a >= maxEnd) flushCluster()
            // Reuse the first lane whose last entry ended by a; otherwise open a new lane.
            val lane = byEnd.indexOfFirst { a >= it }.takeIf { it > -1 } ?: run {
                byEnd += b; byEnd.size - 1
            }
            if (lane < byEnd.size) byEnd[lane] = b
            pending += s.copy(lane = lane)
            // maxEnd still holds the flushed cluster's end, so a new cluster's first entry
            // overwrites it.
            maxEnd = if (pending.size == 1) b else maxOf(maxEnd, b)   // 簇里第一项直接取它的结束
        }
        if (pending.isNotEmpty()) flushCluster()
        return out
    }

    /** 这天所在那一周的周一。 */
    fun weekOf(day: LocalDate): LocalDate = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
}
