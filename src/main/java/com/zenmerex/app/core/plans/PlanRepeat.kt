/*
 * Value with an every string, days defaulting to empty and day defaulting to null.
 */
package com.zenmerex.app.core.plans

data class PlanRepeat(
    val every: String,
    val days: List<Int> = emptyList(),
    val day: Int? = null,
)
