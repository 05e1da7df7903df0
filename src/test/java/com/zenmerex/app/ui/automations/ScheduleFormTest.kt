package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient.Schedule
import org.junit.Assert.assertEquals
import org.junit.Test

/** The editor reads a saved schedule back into its form and writes the same schedule again. */
class ScheduleFormTest {
    @Test fun scheduleToFormAndBack() {
        // Sunday written as 7 reads as day 0 and goes back as 0.
        val sunday = ScheduleForm.from(Schedule.Cron("30 7 * * 7"))
        assertEquals(Repeat.Weekly to 0, sunday.repeat to sunday.day)
        assertEquals(Schedule.Cron("30 7 * * 0"), sunday.toSchedule())
        // Whole hours are "every N hours"; anything else becomes a cron line.
        assertEquals(Schedule.Interval(7_200_000L), ScheduleForm.from(Schedule.Interval(7_200_000L)).toSchedule())
        assertEquals(Schedule.Cron("*/90 * * * *"), ScheduleForm.from(Schedule.Interval(5_400_000L)).toSchedule())
        // A cron line the simple modes can't show stays as it is.
        assertEquals(Schedule.Cron("0 9 1 * *"), ScheduleForm.from(Schedule.Cron(" 0 9 1 * * ")).toSchedule())
        assertEquals(Schedule.Manual, ScheduleForm.from(Schedule.Manual).toSchedule())
    }

    /** A whole number of hours the list doesn't offer goes back as the same interval. */
    @Test fun dayLongIntervalStays() {
        assertEquals(Schedule.Interval(86_400_000L), ScheduleForm.from(Schedule.Interval(86_400_000L)).toSchedule())
    }
}
