/*
 * Converts between editable schedule fields and a HappierClient.Schedule. toSchedule builds a
 * cron, interval or manual schedule from the chosen Repeat. from maps a schedule back into fields,
 * falling back to raw Cron mode when the expression is not a simple daily, weekday or weekly
 * pattern.
 */
package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient

data class ScheduleForm(
    val repeat: Repeat = Repeat.Daily, val hour: Int = 9, val minute: Int = 0, val day: Int = 1,
    val everyHours: Int = 4, val cron: String = "0 9 * * *",
) {
    fun toSchedule(): HappierClient.Schedule = when (repeat) {
        Repeat.Daily -> HappierClient.Schedule.Cron("$minute $hour * * *")
        Repeat.Weekdays -> HappierClient.Schedule.Cron("$minute $hour * * 1-5")
        Repeat.Weekly -> HappierClient.Schedule.Cron("$minute $hour * * $day")
        // Hours become milliseconds, so 4 gives 14,400,000.
        Repeat.Hours -> HappierClient.Schedule.Interval(everyHours * 3_600_000L)
        Repeat.Manual -> HappierClient.Schedule.Manual
        Repeat.Cron -> HappierClient.Schedule.Cron(cron.trim())
    }

    companion object {
        /**
         * Captures minute, hour and a day-of-week of "*", "1-5" or a single digit 0 to 7, so "30 8
         * * * 1-5" matches.
         */
        private val SIMPLE = Regex("""^(\d{1,2}) (\d{1,2}) \* \* (\*|1-5|[0-7])$""")

        fun from(s: HappierClient.Schedule): ScheduleForm = when (s) {
            HappierClient.Schedule.Manual -> ScheduleForm(repeat = Repeat.Manual)
            is HappierClient.Schedule.Interval -> {
                val n = (s.everyMs / 3_600_000L).toInt()
                // Only whole-hour intervals map back to Hours; 7,200,000 ms gives 2.
                if (s.everyMs % 3_600_000L == 0L && n > 0) {
                    ScheduleForm(repeat = Repeat.Hours, everyHours = n)
                } else {
                    ScheduleForm(repeat = Repeat.Cron, cron = "*/" + maxOf(1, (s.everyMs / 60_000L).toInt()) + " * * * *")
                }
            }
            is HappierClient.Schedule.Cron -> SIMPLE.find(s.expr.trim())?.destructured?.let { (min, hour, dow) ->
                val f = ScheduleForm(hour = hour.toInt(), minute = min.toInt(), cron = s.expr)
                when (dow) {
                    "*" -> f.copy(repeat = Repeat.Daily)
                    "1-5" -> f.copy(repeat = Repeat.Weekdays)
                    else -> f.copy(repeat = Repeat.Weekly, day = dow.toInt() % 7)
                }
            } ?: ScheduleForm(repeat = Repeat.Cron, cron = s.expr)
        }
    }
}
