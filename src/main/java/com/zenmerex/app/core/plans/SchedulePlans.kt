package com.zenmerex.app.core.plans

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import java.time.Instant
import java.time.ZoneId

/**
 * Happier automations rendered as virtual planner entries. Assistant automations are left to
 * [AssistantPlans]; everything else renders as an entry on its run times inside a date window, or
 * lands in an untimed list when it has none.
 */
object SchedulePlans {

    /** One rendered slot of a work automation. */
    data class Entry(
        val id: String,
        val automation: HappierClient.Automation,
        val target: String,
        val start: Instant,
        val dayOnly: Boolean = false        // date known, time not
    )

    /**
     * When dayOnly is true, start is the local start of that day.
     */
    data class Time(val start: Instant, val dayOnly: Boolean = false)

    /** Catalog parts: renderable entries + the work that exists but cannot appear on the calendar. */
    data class Catalog(
        val work: List<Entry>,
        val workUntimed: List<HappierClient.Automation>,
        val assistantUntimed: List<HappierClient.Automation>    // assistant automations without a time
    )

    /** Prefix of entry ids: `work:<automation id>:<start epoch ms>`. */
    const val ID_PREFIX = "work:"

    /**
     * Which layer owns this automation: one that runs in an assistant's chat, or in a known session
     * that is an assistant, is [AssistantPlans.Layer.Assistants]; anything else is All plans.
     */
    fun layer(
        a: HappierClient.Automation,
        assistants: List<Assistants.Assistant>,
        sessions: Map<String, SessionInfo> = assistants.associate { it.session.id to it.session },
    ): AssistantPlans.Layer =
        // Both clauses matter: the chat may belong to a listed assistant, or be a session that is
        // an assistant without being in the list.
        if (assistants.any { it.session.id == a.existingSessionId } ||
            a.existingSessionId?.let { sessions[it] }?.let(Assistants::isAssistant) == true
        ) AssistantPlans.Layer.Assistants else AssistantPlans.Layer.All

    /** Renderable on the calendar. Manual and unresolvable schedules live in lists instead. */
    fun hasTime(a: HappierClient.Automation, sessions: Map<String, SessionInfo>): Boolean =
        a.enabled && a.template != null && (a.existingSessionId == null || a.existingSessionId in sessions) &&
            when (val s = a.schedule) {
                // Manual schedules never get a time and always land in an untimed list.
                HappierClient.Schedule.Manual -> false
                is HappierClient.Schedule.Interval -> a.nextRunAt != null
                is HappierClient.Schedule.Cron -> AssistantPlans.Cron.parse(s.expr) != null
            }

    /**
     * The chat this automation runs into: its session title (or a deleted-chat label), else the last
     * segment of its directory, else a generic label.
     */
    fun target(a: HappierClient.Automation, sessions: Map<String, SessionInfo>): String =
        a.existingSessionId?.let { sessions[it]?.title ?: "Чат удалён" }
            ?: a.directory?.trimEnd('/', '\\')?.substringAfterLast('/')?.substringAfterLast('\\')
                ?.takeIf { it.isNotBlank() }
            ?: "Новый чат"

    /** Build the catalog for a date window. */
    fun build(
        assistants: List<Assistants.Assistant>,          // to exclude assistant-chat schedules
        sessions: Map<String, SessionInfo>,
        automations: List<HappierClient.Automation>,
        from: Instant,
        to: Instant,
        zone: ZoneId,
    ): Catalog {
        val entries = mutableListOf<Entry>()
        val workUntimed = mutableListOf<HappierClient.Automation>()
        val assistantUntimed = mutableListOf<HappierClient.Automation>()
        for (a in automations) {
            // The explicit sessions map is passed, so a session missing from the assistants list
            // can still mark the automation as assistant-owned.
            val assistantOwned = layer(a, assistants, sessions) == AssistantPlans.Layer.Assistants
            // The time check comes before the ownership check. Assistant automations without a
            // time still reach assistantUntimed, while timed ones are dropped below.
            if (!hasTime(a, sessions)) {
                // Everything without a known time belongs in a reviewable list.
                (if (assistantOwned) assistantUntimed else workUntimed).add(a)
                continue
            }
            // Timed assistant automations get no entries here.
            if (assistantOwned) continue
            val times = times(a, from, to, zone)
            for (t in times) {
                // Example: automation "a1" starting at 1_700_000_000_000 ms gets the id
                // "work:a1:1700000000000".
                entries.add(
                    Entry(
                        id = "$ID_PREFIX${a.id}:${t.start.toEpochMilli()}",
                        automation = a,
                        target = target(a, sessions),
                        start = t.start,
                        dayOnly = t.dayOnly,
                    )
                )
            }
            // No slot inside the window: list it as untimed work.
            if (times.isEmpty()) workUntimed.add(a)
        }
        // Only entries are sorted. Both untimed lists keep the input order of automations.
        return Catalog(entries.sortedBy { it.start }, workUntimed, assistantUntimed)
    }

    /**
     * All slots of one work automation in the window. Fine grains (runs less than 3 hours apart)
     * collapse to one day-only marker per calendar day the schedule reaches; coarser schedules yield
     * each run, plus Happier's `nextRunAt` when it lies beyond the window.
     */
    fun times(a: HappierClient.Automation, from: Instant, to: Instant, zone: ZoneId): List<Time> {
        // These slots are also used to judge cron fineness below.
        val slots = AssistantPlans.runTimes(a, from, to)
        // 10_800_000 ms is 3 hours. An interval is judged by its period. A cron is judged only by
        // gaps between runs inside the window, so a cron with one run in the window is never fine.
        val fine = when (val s = a.schedule) {
            is HappierClient.Schedule.Interval -> s.everyMs < 10_800_000L   // 3 hours
            is HappierClient.Schedule.Cron -> slots.zipWithNext().any { (x, y) -> y.toEpochMilli() - x.toEpochMilli() < 10_800_000L }
            else -> false
        }
        // Fine schedules return only day markers and never add nextRunAt. Each day's range stops 1
        // ms before the next midnight, so a run at that midnight marks only the following day.
        if (fine) {
            // One marker per calendar day in the window. For interval, every day is reachable; for
            // cron, only days that have at least one run inside them.
            return generateSequence(from.atZone(zone).toLocalDate()) { it.plusDays(1) }
                .takeWhile { !it.isAfter(to.atZone(zone).toLocalDate()) }
                .filter { day ->
                    a.schedule is HappierClient.Schedule.Interval ||
                        AssistantPlans.runTimes(
                            a,
                            maxOf(from, day.atStartOfDay(zone).toInstant()),
                            minOf(to, day.plusDays(1).atStartOfDay(zone).toInstant().minusMillis(1)),
                        ).isNotEmpty()
                }
                .map { Time(it.atStartOfDay(zone).toInstant(), true) }
                .toList()
        }
        // nextRunAt is added only when it lies after the window end, so a run already among the
        // slots is never listed twice. A later run still shows as one entry.
        val first = a.nextRunAt?.let(Instant::ofEpochMilli)?.takeIf { it.isAfter(to) }
        return (slots + listOfNotNull(first)).map { Time(it) }
    }

    /** Entries as planner items. */
    fun items(entries: List<Entry>, zone: ZoneId): List<PlanItem> = entries.map { e ->
        val z = e.start.atZone(zone)
        // For day-only entries, start is local midnight in the zone used by build. Passing a
        // different zone here can shift the printed date.
        val day = z.toLocalDate()
        // These are virtual entries. Timestamps are 0, and the id carries ID_PREFIX to tell them
        // apart.
        PlanItem(
            id = e.id,
            type = PlanType.Event,
            title = e.automation.name,
            text = null,
            pinned = false,
            at = if (e.dayOnly) day.toString()
            else PlanWhen.write(day, z.toLocalTime(), zone),
            end = null,
            tz = zone.id,
            by = e.automation.existingSessionId,
            updatedAt = 0L,
            createdAt = 0L,
        )
    }

    /**
     * The earliest upcoming entry of each automation, sorted by start. Day-only entries count as
     * upcoming for the whole day.
     */
    fun next(entries: List<Entry>, now: Instant, zone: ZoneId): List<Entry> =
        entries.filter { e ->
            if (e.dayOnly) !e.start.atZone(zone).toLocalDate().isBefore(now.atZone(zone).toLocalDate())
            else !e.start.isBefore(now)
        }
            .groupBy { it.automation.id }
            .values
            .map { list -> list.minBy { it.start } }
            .sortedBy { it.start }
}
