package com.zenmerex.app.core.plans

/** Кто следит за планом: чат, машина, время и зона, с какого момента. */
data class PlanWatcher(
    val chat: String,
    val machine: String,
    val at: String = "09:00",
    val tz: String? = null,
    val since: Long = 0,
)
