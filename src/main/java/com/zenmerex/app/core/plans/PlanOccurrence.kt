package com.zenmerex.app.core.plans

import java.time.Instant
import java.time.LocalDate

/** Одно вхождение пункта плана: начало, необязательный конец и день. */
data class PlanOccurrence(val start: Instant, val end: Instant?, val day: LocalDate, val dayOnly: Boolean)
