package com.zenmerex.app.core.tasks

/** Facts of closing a task. */
data class TaskClosed(
    /** Unix ms at closing. */
    val at: Long,
    /** Actor reference for closing. */
    val by: String,
    /** Closing formulation. */
    val resolution: TaskResolution,
    /** References as they were at closing. */
    val evidence: List<String>,
)
